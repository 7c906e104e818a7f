// Stand-in (stubs/) for the outside network library's about text.
package teltetix;

public class AboutPropertyEditor {

  public static String getAboutText() {
    return "teltetix network components (stand-in in stubs/)";
  }
}
