// Stand-in (stubs/) for the outside network library's DNSRecord item: wraps its core item fg.
package teltetix;

import XcoreXipworksX81X4132.fg;

public class DNSRecord implements Cloneable {

  private final fg core;

  public DNSRecord(fg core) {
    this.core = core;
  }

  public fg a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new DNSRecord((fg) core.clone());
  }
}
