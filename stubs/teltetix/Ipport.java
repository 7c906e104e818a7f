// Stand-in (stubs/) for the outside network library's TCP client component, over java.net.Socket.
// connect() fires connected and then readyToSend; a reader thread fires dataIn with each read as
// it arrives, and disconnected when the peer closes.
package teltetix;

import XcoreXipworksX81X4132.dp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ipport {

  private static final int CONNECT_TIMEOUT = 10000;

  private final List<IpportEventListener> listeners = new CopyOnWriteArrayList<IpportEventListener>();
  private volatile Socket socket;
  private String runtimeLicense;

  /**
   * The key is only stored and never read, so any value or none lets the stub connect, whereas the
   * library checks its runtime license.
   */
  public void setRuntimeLicense(String key) {
    runtimeLicense = key;
  }

  public void addIpportEventListener(IpportEventListener listener) {
    listeners.add(listener);
  }

  public boolean isConnected() {
    Socket s = socket;
    return s != null && s.isConnected() && !s.isClosed();
  }

  public String getLocalHost() {
    Socket s = socket;
    return s == null ? "0.0.0.0" : s.getLocalAddress().getHostAddress();
  }

  public int getLocalPort() {
    Socket s = socket;
    return s == null ? 0 : s.getLocalPort();
  }

  public void setKeepAlive(boolean keepAlive) throws TelteTixException {
    try {
      if (socket != null) {
        socket.setKeepAlive(keepAlive);
      }
    } catch (IOException e) {
      throw failure(e);
    }
  }

  public void connect(String host, int port) throws TelteTixException {
    final Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
    } catch (IOException e) {
      throw failure(e);
    }
    socket = s;
    // The stub never fires connectionStatus, not here or anywhere else, whereas the library
    // reports the progress of the connection through that event.
    IpportConnectedEvent connected = new IpportConnectedEvent(this);
    connected.statusCode = 0;
    connected.description = "OK";
    for (IpportEventListener l : listeners) {
      l.connected(connected);
    }
    for (IpportEventListener l : listeners) {
      l.readyToSend(new IpportReadyToSendEvent(this));
    }
    Thread reader = new Thread(new Runnable() {
      public void run() {
        read(s);
      }
    }, "Ipport-reader");
    reader.setDaemon(true);
    reader.start();
  }

  public void send(byte[] data) throws TelteTixException {
    Socket s = socket;
    try {
      if (s == null) {
        throw new IOException("Not connected");
      }
      s.getOutputStream().write(data);
      s.getOutputStream().flush();
    } catch (IOException e) {
      throw failure(e);
    }
  }

  // Closing from this side fires no disconnected event.
  public void disconnect() throws TelteTixException {
    Socket s = socket;
    socket = null;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        throw failure(e);
      }
    }
  }

  private void read(Socket s) {
    String reason = "Connection closed by peer";
    try {
      InputStream in = s.getInputStream();
      byte[] buffer = new byte[65536];
      int n;
      while ((n = in.read(buffer)) > 0) {
        IpportDataInEvent data = new IpportDataInEvent(this);
        data.text = Arrays.copyOf(buffer, n);
        for (IpportEventListener l : listeners) {
          l.dataIn(data);
        }
      }
    } catch (IOException e) {
      reason = e.getMessage();
      if (socket == s) {
        IpportErrorEvent error = new IpportErrorEvent(this);
        error.errorCode = 1;
        error.description = reason;
        for (IpportEventListener l : listeners) {
          l.error(error);
        }
      }
    }
    if (socket == s) {
      socket = null;
      try {
        s.close();
      } catch (IOException e) {
        // already closed
      }
      IpportDisconnectedEvent disconnected = new IpportDisconnectedEvent(this);
      disconnected.statusCode = 0;
      disconnected.description = reason;
      for (IpportEventListener l : listeners) {
        l.disconnected(disconnected);
      }
    }
  }

  private TelteTixException failure(IOException e) {
    return new TelteTixException(new dp(e, 1, e.getMessage()));
  }
}
