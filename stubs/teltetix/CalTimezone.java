// Stand-in (stubs/) for the outside network library's CalTimezone item: wraps its core item bd.
package teltetix;

import XcoreXipworksX81X4132.bd;

public class CalTimezone implements Cloneable {

  private final bd core;

  public CalTimezone(bd core) {
    this.core = core;
  }

  public bd a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalTimezone((bd) core.clone());
  }
}
