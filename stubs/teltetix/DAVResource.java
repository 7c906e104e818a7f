// Stand-in (stubs/) for the outside network library's DAVResource item: wraps its core item aV.
package teltetix;

import XcoreXipworksX81X4132.aV;

public class DAVResource implements Cloneable {

  private final aV core;

  public DAVResource(aV core) {
    this.core = core;
  }

  public aV a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new DAVResource((aV) core.clone());
  }
}
