// Stand-in (stubs/) for the outside network library's IpportConnectionStatusEvent.
package teltetix;

import java.util.EventObject;

public class IpportConnectionStatusEvent extends EventObject {

  public String connectionEvent;
  public int statusCode;
  public String description;

  public IpportConnectionStatusEvent(Object source) {
    super(source);
  }
}
