// Stand-in (stubs/) for the outside network library's XMPPUserInfo item: wraps its core item fx.
package teltetix;

import XcoreXipworksX81X4132.fx;

public class XMPPUserInfo implements Cloneable {

  private final fx core;

  public XMPPUserInfo(fx core) {
    this.core = core;
  }

  public fx a() {
    return core;
  }

  public Object clone() throws CloneNotSupportedException {
    return new XMPPUserInfo((fx) core.clone());
  }
}
