// Stand-in (stubs/) for the outside network library's Connection item: wraps its core item cQ.
package teltetix;

import XcoreXipworksX81X4132.cQ;

public class Connection implements Cloneable {

  private final cQ core;

  public Connection(cQ core) {
    this.core = core;
  }

  public cQ a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new Connection((cQ) core.clone());
  }
}
