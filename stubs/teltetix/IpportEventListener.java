// Stand-in (stubs/) for the outside network library's TCP component listener.
package teltetix;

import java.util.EventListener;

public interface IpportEventListener extends EventListener {

  void connected(IpportConnectedEvent e);

  void connectionStatus(IpportConnectionStatusEvent e);

  void dataIn(IpportDataInEvent e);

  void disconnected(IpportDisconnectedEvent e);

  void error(IpportErrorEvent e);

  void readyToSend(IpportReadyToSendEvent e);
}
