// Stand-in (stubs/) for the outside network library's Whois event listener.
package teltetix;

import java.util.EventListener;

public interface WhoisEventListener extends EventListener {

  void connected(WhoisConnectedEvent e);

  void connectionStatus(WhoisConnectionStatusEvent e);

  void disconnected(WhoisDisconnectedEvent e);

  void error(WhoisErrorEvent e);
}
