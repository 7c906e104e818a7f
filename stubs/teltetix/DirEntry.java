// Stand-in (stubs/) for the outside network library's DirEntry item: wraps its core item W.
package teltetix;

import XcoreXipworksX81X4132.W;

public class DirEntry implements Cloneable {

  private final W core;

  public DirEntry(W core) {
    this.core = core;
  }

  public W a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new DirEntry((W) core.clone());
  }
}
