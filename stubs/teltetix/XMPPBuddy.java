// Stand-in (stubs/) for the outside network library's XMPPBuddy item: wraps its core item dm.
package teltetix;

import XcoreXipworksX81X4132.dm;

public class XMPPBuddy implements Cloneable {

  private final dm core;

  public XMPPBuddy(dm core) {
    this.core = core;
  }

  public dm a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new XMPPBuddy((dm) core.clone());
  }
}
