// Stand-in (stubs/) for the outside network library's IpportDataInEvent.
package teltetix;

import java.util.EventObject;

public class IpportDataInEvent extends EventObject {

  public byte[] text;

  public IpportDataInEvent(Object source) {
    super(source);
  }
}
