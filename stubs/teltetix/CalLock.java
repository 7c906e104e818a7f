// Stand-in (stubs/) for the outside network library's CalLock item: wraps its core item cD.
package teltetix;

import XcoreXipworksX81X4132.cD;

public class CalLock implements Cloneable {

  private final cD core;

  public CalLock(cD core) {
    this.core = core;
  }

  public cD a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalLock((cD) core.clone());
  }
}
