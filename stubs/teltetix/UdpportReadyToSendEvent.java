// Stand-in (stubs/) for the outside network library's UdpportReadyToSendEvent.
package teltetix;

import java.util.EventObject;

public class UdpportReadyToSendEvent extends EventObject {

  public UdpportReadyToSendEvent(Object source) {
    super(source);
  }
}
