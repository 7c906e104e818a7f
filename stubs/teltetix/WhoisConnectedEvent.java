// Stand-in (stubs/) for the outside network library's WhoisConnectedEvent.
package teltetix;

import java.util.EventObject;

public class WhoisConnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public WhoisConnectedEvent(Object source) {
    super(source);
  }
}
