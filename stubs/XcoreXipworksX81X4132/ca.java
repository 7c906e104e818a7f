// Stand-in (stubs/) for the outside network library's Whois event sink: the engine reports
// through these calls.
package XcoreXipworksX81X4132;

public interface ca {

  void fireConnected(int statusCode, String description);

  void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  void fireDisconnected(int statusCode, String description);

  void fireError(int errorCode, String description);
}
