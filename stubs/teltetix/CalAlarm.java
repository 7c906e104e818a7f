// Stand-in (stubs/) for the outside network library's CalAlarm item: wraps its core item fD.
package teltetix;

import XcoreXipworksX81X4132.fD;

public class CalAlarm implements Cloneable {

  private final fD core;

  public CalAlarm(fD core) {
    this.core = core;
  }

  public fD a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalAlarm((fD) core.clone());
  }
}
