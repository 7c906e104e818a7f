// Stand-in (stubs/) for the outside network library's DAVProperty item: wraps its core item bx.
package teltetix;

import XcoreXipworksX81X4132.bx;

public class DAVProperty implements Cloneable {

  private final bx core;

  public DAVProperty(bx core) {
    this.core = core;
  }

  public bx a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new DAVProperty((bx) core.clone());
  }
}
