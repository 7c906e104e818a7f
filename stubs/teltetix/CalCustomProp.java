// Stand-in (stubs/) for the outside network library's CalCustomProp item: wraps its core item bj.
package teltetix;

import XcoreXipworksX81X4132.bj;

public class CalCustomProp implements Cloneable {

  private final bj core;

  public CalCustomProp(bj core) {
    this.core = core;
  }

  public bj a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalCustomProp((bj) core.clone());
  }
}
