// Stand-in (stubs/) for the outside network library's IpportErrorEvent.
package teltetix;

import java.util.EventObject;

public class IpportErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  public IpportErrorEvent(Object source) {
    super(source);
  }
}
