// Stand-in (stubs/) for the outside network library's UdpportDataInEvent.
package teltetix;

import java.util.EventObject;

public class UdpportDataInEvent extends EventObject {

  public byte[] datagram;
  public String sourceAddress;

  public UdpportDataInEvent(Object source) {
    super(source);
  }
}
