// Stand-in (stubs/) for the outside network library's UdpportErrorEvent.
package teltetix;

import java.util.EventObject;

public class UdpportErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  public UdpportErrorEvent(Object source) {
    super(source);
  }
}
