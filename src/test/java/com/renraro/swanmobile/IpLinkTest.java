/*
 * Runs the IP link against a local CtServer created with 0 for both ports; the ports actually used
 * are read back through tcpPort() and udpPort() and put into the configuration SMS. Tests wait for
 * packets of a given subtype and reply with server.send. They cover connecting and reconnecting,
 * registration retry, UDP discovery, the wake lock, the server's setup, alarm answers and
 * archiving, groups, the contact person, and phone and battery status. tearDown destroys the main
 * screen and idles before it closes the server.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ctserver.CtServer;

@RunWith(RobolectricTestRunner.class)
public class IpLinkTest {

    /**
     * Subtype codes under which the server counts and returns packets sent by the unit.
     */
    private static final short REGISTRATION = 5003;
    private static final short CONNECT = 100;
    private static final short SETUP_REQUEST = 200;
    private static final short ALARM_RESPONSE = 1;
    private static final short GROUP_UPDATE = 3;
    private static final short CONTACT_PERSON = 4;
    private static final short RAISE_ALARM = 5;
    private static final short PHONE_STATUS = 202;
    private static final short BATTERY_STATUS = 203;

    /**
     * The reconnect test replaces this with a new server on the same ports, so tearDown closes
     * whichever server is current.
     */
    private CtServer server;
    /**
     * A test that destroys the screen itself sets this to null, so tearDown skips it.
     */
    private ActivityController<SwanMobile> main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = new CtServer(0, 0);
        main = AppHost.launch();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        AppHost.idle();
        server.close();
    }

    private void configure(String mode) {
        // Same field layout as CONFIG_SMS, but with the server's TCP and UDP ports, the given
        // transport (TCP or UDP) and IP mode.
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§CON§" + AppHost.UNIT + "§127.0.0.1§" + server.tcpPort() + "§" + mode + "§"
                + server.udpPort() + "§" + AppHost.CENTRAL + "§127.0.0.5§255.0.0.0§127.0.0.1§Ward§DHCP_ON§IP§LIC_OFF");
    }

    private CtServer.Packet await(short subtype, int n) {
        // Runs the app through AppHost.await until the server has counted n packets of this
        // subtype, for up to 20 s. It then fetches one from the server without waiting further; a
        // null result fails the test with the subtype named in the message.
        AppHost.await(() -> server.count(subtype) >= n, 20000);
        CtServer.Packet p = server.await(subtype, n, 0);
        assertNotNull("no packet " + subtype, p);
        return p;
    }

    /** Connected over TCP and set up by the server, as the alarm central does it. */
    private void connectAndSetUp() throws Exception {
        configure("TCP");
        await(CONNECT, 1);
        await(SETUP_REQUEST, 1);
        // Setup values that later show up in preferences, as asserted below: the first becomes
        // settings_low_batt_level and "1234" becomes settings_pin.
        server.send(CtServer.SETUP_RESPONSE, 20, "0*", "1#", "+4520000009", "+4520000003", "5678", "1234",
                40, 20, 0, 0, 0, 0, 1, 0, "", "", "", "");
        // Setup counts as finished once ACCESS_PIN_GRANTED is stored.
        AppHost.await(() -> AppHost.prefs().getBoolean(SwanMobile.ACCESS_PIN_GRANTED, false), 10000);
    }

    /** Waits for the status-bar notification to show this text, then checks it. */
    private void assertNotification(int text) {
        String expected = AppHost.app().getString(text);
        // Polls for up to 5 s for the expected text, then asserts, so a mismatch reports both
        // texts.
        AppHost.await(() -> expected.contentEquals(notificationText()), 5000);
        assertEquals(expected, notificationText().toString());
    }

    private CharSequence notificationText() {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The connection state is read from the notification with id 1.
        Notification n = shadowOf(nm).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectsOverTcpAndReconnectsWhenTheServerComesBack() throws Exception {
        configure("TCP");
        CtServer.Packet connect = await(CONNECT, 1);
        assertEquals(AppHost.UNIT, connect.elements.get(1));
        assertNotification(R.string.notification_content_connected);

        int tcp = server.tcpPort();
        int udp = server.udpPort();
        // A server reopened on the same ports is reachable by the client's reconnect. The
        // notification goes to disconnected, then back to connected after a CONNECT arrives on the
        // new server, whose count starts from zero.
        server.close();
        server = new CtServer(tcp, udp);
        assertNotification(R.string.notification_content_disconnected);
        await(CONNECT, 1);
        assertNotification(R.string.notification_content_connected);
    }

    @Test
    public void aRejectedRegistrationIsSentAgainUntilAccepted() {
        server.rejectRegistrations(1);
        configure("TCP");
        await(CONNECT, 1);
        // One rejected registration followed by an accepted one gives exactly two REGISTRATION
        // packets.
        assertEquals(2, server.count(REGISTRATION));
    }

    @Test
    public void aSecondMainScreenOnTheRunningLinkReconnectsIt() {
        configure("TCP");
        await(CONNECT, 1);
        ActivityController<SwanMobile> second = AppHost.launch();
        // Launching a second main screen makes the unit send CONNECT again, so the same server
        // counts two.
        await(CONNECT, 2);
        second.pause().stop().destroy();
    }

    @Test
    public void destroyedWhileConnectingTheLinkHoldsNoWakeLock() throws Exception {
        // With the server closed, the link cannot connect. Its wake lock is read by reflection
        // from ctClient and is held at this point.
        server.close();
        configure("TCP");
        android.os.PowerManager.WakeLock lock = (android.os.PowerManager.WakeLock) AppHost.get(
                AppHost.service(com.renraro.swanmobile.ctlink.client.ctClient.class), "wakelock");
        assertTrue(lock.isHeld());
        main.pause().stop().destroy();
        main = null;
        AppHost.idle();
        // Destroying the main screen releases the lock even though no connection was ever made.
        assertFalse(lock.isHeld());
    }

    @Test
    public void findsTheServerByUdpDiscovery() {
        // The discovery host preference points UDP discovery at the local server, so CONNECT
        // arrives without a TCP address being used.
        AppHost.prefs().edit().putString("settings_udp_discovery_host", "127.0.0.1").commit();
        configure("UDP");
        assertEquals(AppHost.UNIT, await(CONNECT, 1).elements.get(1));
    }

    @Test
    public void theServersSetupEnablesTheMainScreenAndItsAlarmButton() throws Exception {
        connectAndSetUp();
        assertEquals(20, AppHost.prefs().getInt("settings_low_batt_level", 0));
        assertEquals("1234", AppHost.prefs().getString("settings_pin", ""));
        assertEquals(AppHost.CENTRAL, AppHost.prefs().getString("settings_system_phone", ""));
        View alarmButton = main.get().findViewById(R.id.alarmbutton);
        assertEquals(View.VISIBLE, alarmButton.getVisibility());
        assertTrue(main.get().findViewById(R.id.alarmdetails).isEnabled());
        alarmButton.performClick();
        CtServer.Packet raise = await(RAISE_ALARM, 1);
        // Pressing the alarm button sends RAISE_ALARM, whose fifth element is "Unknown" in this
        // setup.
        assertEquals("Unknown", raise.elements.get(4));
    }

    @Test
    public void alarmsFromTheServerAreAnsweredOverTheLinkAndArchived() throws Exception {
        connectAndSetUp();
        // The number 77 returns as element 2 of ALARM_RESPONSE. Element 3 is the answer code: 0
        // after accept, 1 after a confirmed reject, and 2 after a time-out, as the three requests
        // in this test show.
        server.send(CtServer.ALARM_REQUEST, "C1", 77, 30, 5, "Eva Lund", "Street 9", "", "Help", 0);
        AppHost.advance(1500);
        AlarmDetailTab tab = AlarmSmsTest.shownAlarm();
        assertEquals("Eva Lund", ((TextView) tab.findViewById(R.id.newalarmname_text)).getText().toString());
        tab.findViewById(R.id.newalarm_acceptbutton).performClick();
        CtServer.Packet accepted = await(ALARM_RESPONSE, 1);
        assertEquals(77, accepted.elements.get(2));
        assertEquals((byte) 0, accepted.elements.get(3));
        AppHost.advance(1500);
        // Each answered alarm is archived in the matching table: accepted, cancelled or timed out.
        assertEquals(1, AlarmSmsTest.archived(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED).size());
        AlarmSmsTest.closeFinished();

        server.send(CtServer.ALARM_REQUEST, "C2", 78, 30, 5, "Finn Holm", "Road 2", "", "Fell", 0);
        AppHost.advance(1500);
        tab = AlarmSmsTest.shownAlarm();
        tab.findViewById(R.id.newalarm_rejectbutton).performClick();
        // A reject must be confirmed before the response with code 1 is sent.
        AlarmSmsTest.confirm(tab);
        assertEquals((byte) 1, await(ALARM_RESPONSE, 2).elements.get(3));
        assertEquals(1, AlarmSmsTest.archived(AlarmDbAdapter.DATABASE_TABLE_CANCELLED).size());
        AlarmSmsTest.closeFinished();

        server.send(CtServer.ALARM_REQUEST, "C3", 79, 30, 1, "Gro Dal", "Lane 3", "", "Pain", 0);
        AppHost.advance(1500);
        AlarmSmsTest.shownAlarm();
        // This request carries 1 where the others carry 5. Left unanswered for 61 s, it gets
        // response code 2.
        AppHost.advance(61000);
        CtServer.Packet timedOut = await(ALARM_RESPONSE, 3);
        assertEquals(79, timedOut.elements.get(2));
        assertEquals((byte) 2, timedOut.elements.get(3));
        assertEquals(1, AlarmSmsTest.archived(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT).size());
    }

    @Test
    public void groupsComeFromTheServerAndChangesGoBack() throws Exception {
        connectAndSetUp();
        await(GROUP_UPDATE, 1);
        // After this response GROUP_PENDING clears. The list shows three groups: the first with
        // one member and the second checked.
        server.send(CtServer.GROUP_UPDATE_RESPONSE, 1, 2, "Night", 1, "Ann", "+4531", "Day", 0, 1, "Weekend", 0);
        AppHost.await(() -> !AppHost.prefs().getBoolean(Group.GROUP_PENDING, true), 10000);
        AppHost.advance(500);
        Group group = Robolectric.buildActivity(Group.class).setup().get();
        AppHost.idle();
        ExpandableListView view = (ExpandableListView) group.findViewById(R.id.expandable_listview_group);
        assertEquals(3, view.getExpandableListAdapter().getGroupCount());
        assertEquals(1, view.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(((GroupParentItem) view.getExpandableListAdapter().getGroup(1)).isChecked());

        ((CheckBox) view.getExpandableListAdapter().getGroupView(2, false, null, view).findViewById(R.id.cbGroup)).performClick();
        group.findViewById(R.id.btn_ok_groups).performClick();
        AppHost.idle();
        CtServer.Packet change = await(GROUP_UPDATE, 2);
        // The change packet holds a group count of 3 at element 5, the names at elements 6 to 8,
        // and 0 at element 9.
        assertEquals(3, change.elements.get(5));
        assertEquals("[Night, Day, Weekend]", change.elements.subList(6, 9).toString());
        assertEquals(0, change.elements.get(9));
    }

    @Test
    public void contactPersonOverTheLink() throws Exception {
        connectAndSetUp();
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        contact.findViewById(R.id.contact_start).performClick();
        PinTest.answerPin(contact, "5678");
        CtServer.Packet start = await(CONTACT_PERSON, 1);
        // Element 2 is 1 for start and 0 for stop; the PIN entered in the dialog follows at
        // element 3.
        assertEquals((byte) 1, start.elements.get(2));
        assertEquals("5678", start.elements.get(3));
        server.send(CtServer.CONTACT_PERSON_RESPONSE, (byte) 1, "Anna Berg");
        AppHost.await(() -> "Anna Berg".equals(AppHost.prefs().getString(Contact.CONTACT_NAME, "")), 10000);
        AppHost.advance(500);
        assertEquals("Anna Berg", ((TextView) main.get().findViewById(R.id.contact_person_text)).getText().toString());

        contact.findViewById(R.id.contact_stop).performClick();
        assertEquals((byte) 0, await(CONTACT_PERSON, 2).elements.get(2));
    }

    @Test
    public void phoneStatusIsAnsweredAndALowBatteryIsReportedOnce() throws Exception {
        connectAndSetUp();
        server.send(CtServer.PHONE_STATUS_REQUEST);
        CtServer.Packet status = await(PHONE_STATUS, 1);
        // The last element of the status reply is "1.0", the same version the About screen shows.
        assertEquals("1.0", status.elements.get(status.elements.size() - 1));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        AppHost.app().sendStickyBroadcast(battery);
        AppHost.idle();
        // The same low level is broadcast twice, yet only one BATTERY_STATUS packet goes out, even
        // after a further 3 s.
        AppHost.app().sendStickyBroadcast(battery);
        AppHost.idle();
        CtServer.Packet low = await(BATTERY_STATUS, 1);
        assertEquals((byte) 1, low.elements.get(2));
        android.widget.ImageView icon = (android.widget.ImageView) main.get().findViewById(R.id.battery_status);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Level 10 out of 100 is below the setup's low-battery level of 20, and the icon shows the
        // critical drawable.
        assertEquals(R.drawable.battery_critical_full, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AppHost.advance(3000);
        assertEquals(1, server.count(BATTERY_STATUS));
    }
}
