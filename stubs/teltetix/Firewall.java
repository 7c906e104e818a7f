// Stand-in (stubs/) for the outside network library's Firewall: wraps the core settings eH.
package teltetix;

import XcoreXipworksX81X4132.eH;

public class Firewall {

  private final eH settings;

  public Firewall(eH settings) {
    this.settings = settings;
  }

  eH a() {
    return settings;
  }
}
