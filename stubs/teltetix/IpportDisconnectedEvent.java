// Stand-in (stubs/) for the outside network library's IpportDisconnectedEvent.
package teltetix;

import java.util.EventObject;

public class IpportDisconnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public IpportDisconnectedEvent(Object source) {
    super(source);
  }
}
