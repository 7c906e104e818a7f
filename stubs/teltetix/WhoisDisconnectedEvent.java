// Stand-in (stubs/) for the outside network library's WhoisDisconnectedEvent.
package teltetix;

import java.util.EventObject;

public class WhoisDisconnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public WhoisDisconnectedEvent(Object source) {
    super(source);
  }
}
