// Stand-in (stubs/) for the outside network library's public exception, wrapping the core one.
package teltetix;

import XcoreXipworksX81X4132.dp;

public class TelteTixException extends Exception {

  public TelteTixException(dp e) {
    super(e.getMessage(), e);
  }
}
