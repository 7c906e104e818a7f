package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhoisTest {

    /** A one-query whois server on 127.0.0.1:43 that answers with the domain it was asked for. */
    private static Thread whoisServer(ServerSocket server, List<String> asked) {
        // The server runs on its own thread because query blocks the test thread until the answer
        // has been read.
        Thread t = new Thread(() -> {
            // Closing the accepted socket at the end of this block ends the reply, which lets the
            // client's read loop finish.
            try (Socket s = server.accept()) {
                // Only the first line is read, since the client sends the query followed by a line
                // end.
                String query = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                asked.add(query);
                OutputStream out = s.getOutputStream();
                out.write(("Domain Name: " + query.toUpperCase() + "\r\nRegistrar: Test Registrar\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // A failure is recorded in asked instead of thrown, so the test thread sees it at
                // its first assertion.
                asked.add("server error " + e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void aQueryReturnsTheServersAnswerWithItsEventsAfterTheEvaluationNotice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> asked = new ArrayList<String>();
        List<String> events = new ArrayList<String>();
        // Binding a port below 1024 can need elevated rights on some systems. Closing the server
        // at the end of this block frees the port for the unreachable-server test.
        try (ServerSocket server = new ServerSocket(43, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = whoisServer(server, asked);
            Whois whois = new Whois(activity);
            assertEquals("whois.internic.net", whois.getDefaultServer());
            whois.setServer("127.0.0.1");
            whois.addWhoisEventListener(new WhoisEventListener() {
                public void connected(WhoisConnectedEvent e) { events.add("connected " + e.statusCode); }
                public void connectionStatus(WhoisConnectionStatusEvent e) { events.add("status " + e.connectionEvent); }
                public void disconnected(WhoisDisconnectedEvent e) { events.add("disconnected"); }
                public void error(WhoisErrorEvent e) { events.add("error " + e.description); }
            });
            whois.query("example.com");
            // join also makes the thread's writes to asked visible here. If it times out after
            // 5000 ms, asked may still be empty and get(0) throws.
            t.join(5000);
            assertEquals("example.com", asked.get(0));
            // The answer is kept byte for byte, line ends included.
            assertEquals("Domain Name: EXAMPLE.COM\r\nRegistrar: Test Registrar\r\n", whois.getDomainInfo());
            // No error event may appear among these three.
            assertEquals("[connected 0, status Connected, disconnected]", events.toString());
            assertTrue(whois.isIdle());
        }
        // Checked after the query: with an activity context, the test expects exactly one alert
        // dialog to have been shown.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(ShadowDialog.getShownDialogs().size() == 1);
    }

    @Test
    public void withoutAContextTheRefusedLicenceReachesTheCaller() throws Exception {
        // Constructed without a Context, unlike in the other tests.
        Whois whois = new Whois();
        whois.setServer("127.0.0.1");
        try {
            whois.query("example.com");
            fail("the licence check must refuse");
        } catch (RuntimeException e) {
            // The refusal reaches the caller as a RuntimeException whose message mentions the
            // license, and no domain info is stored.
            assertTrue(e.getMessage().contains("license"));
        }
        assertEquals("", whois.getDomainInfo());
    }

    @Test
    public void anUnreachableServerIsReportedAsAnError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Whois whois = new Whois(activity);
        whois.setServer("127.0.0.1");
        // A 2-second timeout keeps the failing connection attempt short.
        whois.setTimeout(2);
        List<String> errors = new ArrayList<String>();
        whois.addWhoisEventListener(new WhoisEventListener() {
            public void connected(WhoisConnectedEvent e) { }
            public void connectionStatus(WhoisConnectionStatusEvent e) { }
            public void disconnected(WhoisDisconnectedEvent e) { }
            public void error(WhoisErrorEvent e) { errors.add(e.description); }
        });
        try {
            // With no server bound on port 43 the connection fails; the test expects a
            // TelteTixException and exactly one error event before it.
            whois.query("example.com");
            fail("nothing listens on 127.0.0.1:43");
        } catch (TelteTixException e) {
            assertEquals(1, errors.size());
        }
    }
}
