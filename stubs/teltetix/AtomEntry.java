// Stand-in (stubs/) for the outside network library's AtomEntry item: wraps its core item bS.
package teltetix;

import XcoreXipworksX81X4132.bS;

public class AtomEntry implements Cloneable {

  private final bS core;

  public AtomEntry(bS core) {
    this.core = core;
  }

  public bS a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new AtomEntry((bS) core.clone());
  }
}
