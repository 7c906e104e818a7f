// Stand-in (stubs/) for the outside network library's XMLNamespace item: wraps its core item ej.
package teltetix;

import XcoreXipworksX81X4132.ej;

public class XMLNamespace implements Cloneable {

  private final ej core;

  public XMLNamespace(ej core) {
    this.core = core;
  }

  public ej a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new XMLNamespace((ej) core.clone());
  }
}
