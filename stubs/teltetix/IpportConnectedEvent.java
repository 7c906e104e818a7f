// Stand-in (stubs/) for the outside network library's IpportConnectedEvent.
package teltetix;

import java.util.EventObject;

public class IpportConnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public IpportConnectedEvent(Object source) {
    super(source);
  }
}
