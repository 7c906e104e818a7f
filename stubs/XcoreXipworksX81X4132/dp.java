// Stand-in (stubs/) for the outside network library's exception: a message with an error code.
package XcoreXipworksX81X4132;

public class dp extends Exception {

  private final int code;

  public dp(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int a() {
    return code;
  }
}
