// Stand-in (stubs/) for the outside network library's XMLAttribute item: wraps its core item eL.
package teltetix;

import XcoreXipworksX81X4132.eL;

public class XMLAttribute implements Cloneable {

  private final eL core;

  public XMLAttribute(eL core) {
    this.core = core;
  }

  public eL a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new XMLAttribute((eL) core.clone());
  }
}
