// Stand-in (stubs/) for the outside network library's CalReportFilter item: wraps its core item el.
package teltetix;

import XcoreXipworksX81X4132.el;

public class CalReportFilter implements Cloneable {

  private final el core;

  public CalReportFilter(el core) {
    this.core = core;
  }

  public el a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new CalReportFilter((el) core.clone());
  }
}
