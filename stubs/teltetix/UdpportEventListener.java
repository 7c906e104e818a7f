// Stand-in (stubs/) for the outside network library's UDP component listener.
package teltetix;

import java.util.EventListener;

public interface UdpportEventListener extends EventListener {

  void dataIn(UdpportDataInEvent e);

  void error(UdpportErrorEvent e);

  void readyToSend(UdpportReadyToSendEvent e);
}
