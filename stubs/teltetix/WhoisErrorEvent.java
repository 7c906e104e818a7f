// Stand-in (stubs/) for the outside network library's WhoisErrorEvent.
package teltetix;

import java.util.EventObject;

public class WhoisErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  public WhoisErrorEvent(Object source) {
    super(source);
  }
}
