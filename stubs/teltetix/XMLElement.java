// Stand-in (stubs/) for the outside network library's XMLElement item: wraps its core item i.
package teltetix;

import XcoreXipworksX81X4132.i;

public class XMLElement implements Cloneable {

  private final i core;

  public XMLElement(i core) {
    this.core = core;
  }

  public i a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new XMLElement((i) core.clone());
  }
}
