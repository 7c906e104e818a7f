// Stand-in (stubs/) for the outside network library's licence check. It always refuses: no key
// is made here and nothing passes it.
package XcoreXipworksX81X4132;

public final class U {

  private U() {
  }

  public static void checkRuntimeKey(int product, Class component, String key) {
    throw new RuntimeException("No valid runtime license for " + component.getName());
  }

  public static String checkMachineKey(int product, Class component, int[] status) {
    throw new RuntimeException("No machine license for " + component.getName());
  }
}
