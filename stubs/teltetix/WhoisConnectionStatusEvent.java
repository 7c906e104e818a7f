// Stand-in (stubs/) for the outside network library's WhoisConnectionStatusEvent.
package teltetix;

import java.util.EventObject;

public class WhoisConnectionStatusEvent extends EventObject {

  public String connectionEvent;
  public int statusCode;
  public String description;

  public WhoisConnectionStatusEvent(Object source) {
    super(source);
  }
}
