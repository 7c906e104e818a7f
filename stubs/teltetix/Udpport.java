// Stand-in (stubs/) for the outside network library's UDP component, over java.net.DatagramSocket.
// setActive(true) opens the port (broadcast allowed) with a receive thread firing dataIn;
// setActive(false) closes it, also from inside dataIn.
package teltetix;

import XcoreXipworksX81X4132.dp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Udpport {

  private final List<UdpportEventListener> listeners = new CopyOnWriteArrayList<UdpportEventListener>();
  private volatile DatagramSocket socket;
  private String remoteHost = "";
  private int remotePort;
  private String runtimeLicense;

  /**
   * The key is only stored and never read, so the port opens with any key or with none, whereas
   * the library checks its runtime license.
   */
  public void setRuntimeLicense(String key) {
    runtimeLicense = key;
  }

  public void addUdpportEventListener(UdpportEventListener listener) {
    listeners.add(listener);
  }

  public boolean isActive() {
    return socket != null;
  }

  public void setRemoteHost(String host) throws TelteTixException {
    remoteHost = host;
  }

  public void setRemotePort(int port) throws TelteTixException {
    remotePort = port;
  }

  public String getLocalHost() {
    DatagramSocket s = socket;
    return s == null ? "0.0.0.0" : s.getLocalAddress().getHostAddress();
  }

  public int getLocalPort() {
    DatagramSocket s = socket;
    return s == null ? 0 : s.getLocalPort();
  }

  public void setActive(boolean active) throws TelteTixException {
    DatagramSocket old = socket;
    if (!active) {
      socket = null;
      if (old != null) {
        old.close();
      }
      return;
    }
    if (old != null) {
      return;
    }
    final DatagramSocket s;
    try {
      s = new DatagramSocket();
      s.setBroadcast(true);
    } catch (IOException e) {
      throw failure(e);
    }
    socket = s;
    Thread receiver = new Thread(new Runnable() {
      public void run() {
        receive(s);
      }
    }, "Udpport-receiver");
    receiver.setDaemon(true);
    receiver.start();
    for (UdpportEventListener l : listeners) {
      l.readyToSend(new UdpportReadyToSendEvent(this));
    }
  }

  public void send(byte[] data) throws TelteTixException {
    DatagramSocket s = socket;
    try {
      if (s == null) {
        throw new IOException("UDP port is not active");
      }
      s.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
    } catch (IOException e) {
      throw failure(e);
    }
  }

  private void receive(DatagramSocket s) {
    byte[] buffer = new byte[65536];
    while (socket == s) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        s.receive(packet);
      } catch (IOException e) {
        if (socket == s) {
          UdpportErrorEvent error = new UdpportErrorEvent(this);
          error.errorCode = 1;
          error.description = e.getMessage();
          for (UdpportEventListener l : listeners) {
            l.error(error);
          }
        }
        continue;
      }
      UdpportDataInEvent data = new UdpportDataInEvent(this);
      data.datagram = Arrays.copyOf(packet.getData(), packet.getLength());
      data.sourceAddress = packet.getAddress().getHostAddress();
      for (UdpportEventListener l : listeners) {
        l.dataIn(data);
      }
    }
  }

  private TelteTixException failure(IOException e) {
    return new TelteTixException(new dp(e, 1, e.getMessage()));
  }
}
