// Stand-in (stubs/) for the outside network library's Whois engine: a real whois query over TCP
// port 43 to the server, or the default server when none is set, reporting through the sink.
package XcoreXipworksX81X4132;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class cr {

  private static final int WHOIS_PORT = 43;

  public boolean A;

  private final ca sink;
  private final Object owner;
  private final Hashtable config = new Hashtable();
  private String defaultServer = "";
  private String server = "";
  private String localHost = "";
  private String domainInfo = "";
  private int timeout;
  private boolean idle = true;
  private boolean looper;
  private eH firewall;
  private dp pending;
  private Socket socket;

  public cr(ca sink, Object owner) throws dp {
    this.sink = sink;
    this.owner = owner;
  }

  public void f(boolean hasLooper) {
    looper = hasLooper;
  }

  public String f() {
    return defaultServer;
  }

  public void d(String newDefaultServer) throws dp {
    defaultServer = newDefaultServer;
  }

  public String e() {
    return server;
  }

  public void c(String newServer) throws dp {
    server = newServer;
  }

  public int bo() {
    return timeout;
  }

  public void a_(int newTimeout) throws dp {
    timeout = newTimeout;
  }

  public String g_() {
    return localHost;
  }

  public void a_(String newLocalHost) throws dp {
    localHost = newLocalHost;
  }

  public eH bV() {
    return firewall;
  }

  public void a(eH newFirewall) throws dp {
    firewall = newFirewall;
  }

  public boolean c() {
    return idle;
  }

  public String d() {
    return domainInfo;
  }

  // "name=value" sets a setting, "name" reads it.
  public String K(String configurationString) throws dp {
    int eq = configurationString.indexOf('=');
    if (eq < 0) {
      Object value = config.get(configurationString);
      return value == null ? "" : (String) value;
    }
    config.put(configurationString.substring(0, eq), configurationString.substring(eq + 1));
    return "";
  }

  // Queries run to the end inside b(), so there are no pending events to process.
  public void h_() throws dp {
  }

  public void k() throws dp {
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        throw new dp(e, 1, e.getMessage());
      }
    }
  }

  // An error report from the component (e.g. a failing event handler); b() throws it when done.
  public void a(dp error) {
    pending = error;
  }

  public void b(String query) throws dp {
    String host = (server == null || server.length() == 0) ? defaultServer : server;
    idle = false;
    pending = null;
    try (Socket s = new Socket()) {
      socket = s;
      if (localHost != null && localHost.length() > 0) {
        s.bind(new InetSocketAddress(localHost, 0));
      }
      s.connect(new InetSocketAddress(host, WHOIS_PORT), timeout * 1000);
      s.setSoTimeout(timeout * 1000);
      sink.fireConnected(0, "OK");
      sink.fireConnectionStatus("Connected", 0, "OK");
      OutputStream out = s.getOutputStream();
      out.write((query + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = s.getInputStream();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > 0) {
        text.write(buffer, 0, n);
      }
      domainInfo = new String(text.toByteArray(), StandardCharsets.ISO_8859_1);
      sink.fireDisconnected(0, "OK");
    } catch (IOException e) {
      dp error = new dp(e, 1, "Whois query to " + host + " failed: " + e.getMessage());
      sink.fireError(error.a(), error.getMessage());
      throw error;
    } finally {
      socket = null;
      idle = true;
    }
    if (pending != null) {
      throw pending;
    }
  }
}
