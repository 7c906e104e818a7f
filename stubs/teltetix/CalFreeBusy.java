// Stand-in (stubs/) for the outside network library's CalFreeBusy item: wraps its core item M.
package teltetix;

import XcoreXipworksX81X4132.M;

public class CalFreeBusy implements Cloneable {

  private final M core;

  public CalFreeBusy(M core) {
    this.core = core;
  }

  public M a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalFreeBusy((M) core.clone());
  }
}
