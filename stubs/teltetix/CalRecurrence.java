// Stand-in (stubs/) for the outside network library's CalRecurrence item: wraps its core item fj.
package teltetix;

import XcoreXipworksX81X4132.fj;

public class CalRecurrence implements Cloneable {

  private final fj core;

  public CalRecurrence(fj core) {
    this.core = core;
  }

  public fj a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalRecurrence((fj) core.clone());
  }
}
