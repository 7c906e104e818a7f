// Stand-in (stubs/) for the outside network library's IpportReadyToSendEvent.
package teltetix;

import java.util.EventObject;

public class IpportReadyToSendEvent extends EventObject {

  public IpportReadyToSendEvent(Object source) {
    super(source);
  }
}
