// Stand-in (stubs/) for the outside network library's core item behind teltetix.CalCustomProp:
// a plain cloneable holder. The library's own core package is not served by any registry.
package XcoreXipworksX81X4132;

public class bj implements Cloneable {

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
