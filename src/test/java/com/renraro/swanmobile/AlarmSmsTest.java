/*
 * Drives whole alarm flows through the app. AppHost configures the app by SMS and launches it;
 * each test then delivers an alarm SMS from the central and lets virtual time pass. It opens the
 * alarm screen that AlarmHandler started and checks the reply SMS sent back and the archive table
 * the alarm lands in. shownAlarm builds New_Alarm and its AlarmDetailTab by hand from the captured
 * intent, and closeFinished tears down tabs that have finished, the way the system would.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSmsTest {

    /**
     * Fields are separated by §; the tests expect name, address, client phone and details on the
     * alarm tab in that order, with the * in the phone shown as -.
     */
    static final String ALARM = "§1A§5§Ann Hansen§Road 1, 1000 Town§12345*67§Needs help to get up";

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.configureBySms();
        AppHost.launch();
    }

    /** The alarm screen AlarmHandler opened, with its details tab as the TabHost would start it. */
    static AlarmDetailTab shownAlarm() {
        Intent shown = shadowOf(AppHost.app()).getNextStartedActivity();
        // Skips other activity starts queued before the alarm screen; if none is New_Alarm, shown
        // ends as null and the lines below throw.
        while (shown != null && !New_Alarm.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        New_Alarm screen = Robolectric.buildActivity(New_Alarm.class, shown).setup().get();
        // The alarm is parcelled and read back so the tab gets its own copy, as a real intent
        // delivery would give, not the object the screen holds.
        Intent tab = new Intent(AppHost.app(), AlarmDetailTab.class)
                .putExtra("NewAlarm", parcelled((Alarm_Message) shown.getParcelableExtra("AlarmHandler_NewAlarm")))
                .putExtra("QueuedAlarm", shown.getBooleanExtra("AlarmHandler_QueuedAlarm", false));
        ActivityController<AlarmDetailTab> c = Robolectric.buildActivity(AlarmDetailTab.class, tab);
        // The parent lets the tab reach New_Alarm's views through getParent, which the
        // pending-notice test relies on.
        shadowOf(c.get()).setParent(screen);
        c.setup();
        // Kept so closeFinished can destroy it once it finishes.
        tabs.add(c);
        return c.get();
    }

    /**
     * Static, so controllers from earlier tests stay here until closeFinished drops them.
     */
    private static final List<ActivityController<AlarmDetailTab>> tabs = new java.util.ArrayList<>();

    /** Destroys the alarm tabs that finished, as the system does. */
    static void closeFinished() {
        for (java.util.Iterator<ActivityController<AlarmDetailTab>> i = tabs.iterator(); i.hasNext(); ) {
            ActivityController<AlarmDetailTab> c = i.next();
            // A controller whose activity belongs to another Application instance was left by an
            // earlier test; it is removed without lifecycle calls.
            if (c.get().getApplication() != AppHost.app()) {
                i.remove(); // an earlier test's
            } else if (c.get().isFinishing()) {
                // Pause, stop and destroy let the tab's teardown run, such as giving back the
                // music volume checked in the timeout test.
                c.pause().stop().destroy();
                i.remove();
            }
        }
        AppHost.idle();
    }

    /**
     * The data position is reset after writing so reading starts at the first written field.
     */
    static Alarm_Message parcelled(Alarm_Message alarm) {
        Parcel p = Parcel.obtain();
        alarm.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Alarm_Message.CREATOR.createFromParcel(p);
    }

    static List<Alarm_Message> archived(String table) {
        // Each read opens the shared adapter and closes it again around the fetch.
        AlarmDbService.AlarmDatabase.open();
        List<Alarm_Message> list = AlarmDbService.AlarmDatabase.fetchtAll(table);
        AlarmDbService.AlarmDatabase.close();
        return list;
    }

    /** Answers the Alertbox that the tab opened with its accept button. */
    static void confirm(AlarmDetailTab tab) {
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        Alertbox box = Robolectric.buildActivity(Alertbox.class, request.intent).setup().get();
        box.findViewById(R.id.alertbox_acceptbutton).performClick();
        // Hands Alertbox's result code and intent back to the tab, as the system would after the
        // box finishes.
        shadowOf(tab).receiveResult(request.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        // Gives the tab's follow-up work, such as the reply SMS and archiving, 1.5 s of virtual
        // time.
        AppHost.advance(1500);
    }

    private static String text(AlarmDetailTab tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void anAcceptedAlarmIsAnsweredAndArchived() {
        AppHost.receiveSms(AppHost.CENTRAL, ALARM);
        AppHost.advance(1500);
        AlarmDetailTab tab = shownAlarm();
        assertEquals("Ann Hansen", text(tab, R.id.newalarmname_text));
        assertEquals("Road 1, 1000 Town", text(tab, R.id.newalarmaddress_text));
        assertEquals("12345-67", text(tab, R.id.newalarmphone_text));
        assertEquals("Needs help to get up", text(tab, R.id.newalarmdetails_text));

        tab.findViewById(R.id.newalarm_acceptbutton).performClick();
        AppHost.advance(1500);
        // The reply carries the alarm code lower-cased and 1 for accept; the reject test expects 0
        // in the same place.
        assertEquals("§1a§1", AppHost.lastSmsTo(AppHost.CENTRAL));
        // with a client phone number and a ready SIM the alarm can now be called; End finishes it
        assertEquals(tab.getString(R.string.newalarmcall_button), text(tab, R.id.newalarm_acceptbutton));
        // After acceptance the reject button ends the alarm; once confirmed, it is archived as
        // accepted with status FINISHED.
        tab.findViewById(R.id.newalarm_rejectbutton).performClick();
        confirm(tab);
        List<Alarm_Message> accepted = archived(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        assertEquals(1, accepted.size());
        assertEquals(26, accepted.get(0).Alarm_ID);
        assertEquals(Alarm_Message.AlarmStatus.FINISHED, accepted.get(0).Status);
    }

    @Test
    public void aRejectedAlarmIsAnsweredAndArchivedAsCancelled() {
        AppHost.receiveSms(AppHost.CENTRAL, ALARM);
        AppHost.advance(1500);
        AlarmDetailTab tab = shownAlarm();
        tab.findViewById(R.id.newalarm_rejectbutton).performClick();
        confirm(tab);
        assertTrue(tab.isFinishing());
        assertEquals("§1a§0", AppHost.lastSmsTo(AppHost.CENTRAL));
        assertEquals(1, archived(AlarmDbAdapter.DATABASE_TABLE_CANCELLED).size());
        assertEquals(0, archived(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED).size());
    }

    @Test
    public void anAlarmLeftAloneTimesOut() {
        // without sound: the screen mutes the music stream while it is up and gives it back
        AppHost.prefs().edit().putBoolean("PREF_SOUND_CKH_BOX", false).commit();
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // A known music volume of 5 lets the test check it is given back after the screen is gone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AppHost.receiveSms(AppHost.CENTRAL, "§2B§1§Bo Berg§Street 2§§Fell");
        AppHost.advance(1500);
        AlarmDetailTab tab = shownAlarm();
        // 61 s of virtual time lets the unanswered alarm expire; the reply then ends in TOUT and
        // the alarm lands in the timed-out table.
        AppHost.advance(61000);
        assertEquals("§2b§TOUT", AppHost.lastSmsTo(AppHost.CENTRAL));
        List<Alarm_Message> timedOut = archived(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        assertEquals(1, timedOut.size());
        assertEquals("Bo Berg", timedOut.get(0).Name);
        assertTrue(tab.isFinishing());
        // The tab is destroyed first, so the volume check covers the screen's teardown.
        closeFinished();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aSecondAlarmWhileOneIsShownRaisesThePendingNotice() {
        AppHost.receiveSms(AppHost.CENTRAL, ALARM);
        AppHost.advance(1500);
        AlarmDetailTab tab = shownAlarm();
        // The pending notice belongs to the New_Alarm parent, not to the tab.
        View pending = tab.getParent().findViewById(R.id.newalarm_pendingalarm_text);
        assertEquals(View.INVISIBLE, pending.getVisibility());
        AppHost.receiveSms(AppHost.CENTRAL, "§3C§5§Carl Dahl§Lane 3§555§Pain");
        // Half a second is enough for the second alarm to reach the shown screen and make the
        // notice visible.
        AppHost.advance(500);
        assertEquals(View.VISIBLE, pending.getVisibility());
    }

    @Test
    public void aRemoteAcceptDeliveredTwiceKeepsTheQueuedAlarmsCountdownInSeconds() {
        AppHost.receiveSms(AppHost.CENTRAL, ALARM);
        AppHost.advance(1500);
        AlarmDetailTab tab = shownAlarm();
        AppHost.receiveSms(AppHost.CENTRAL, "§3C§5§Carl Dahl§Lane 3§555§Pain");
        // A parcelled copy of the tab's alarm, so changing its Status leaves the object the tab
        // holds untouched.
        Alarm_Message remote = parcelled((Alarm_Message) AppHost.get(tab, "amsg"));
        remote.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
        // The same remote acceptance is broadcast twice; the queued alarm's countdown must still
        // survive it.
        for (int i = 0; i < 2; i++) {
            AppHost.app().sendBroadcast(new Intent("com.renraro.swanmobile.USER_ALARM_RESPONSE").putExtra("Alarm_Response", remote));
        }
        AppHost.advance(10000);
        tab.findViewById(R.id.newalarm_rejectbutton).performClick();
        confirm(tab);
        closeFinished();
        AppHost.advance(1500);
        // Once the first tab is closed, the queued alarm is the one shown next.
        Alarm_Message next = (Alarm_Message) AppHost.get(shownAlarm(), "amsg");
        assertEquals("Carl Dahl", next.Name);
        // five minutes, of which about 13 seconds have passed
        assertTrue("remaining " + next.Remaining_Time, next.Remaining_Time >= 300 - 16);
    }

    @Test
    public void anSmsThatIsNoAlarmStartsNothing() {
        AppHost.receiveSms(AppHost.CENTRAL, "Hello, are you there?");
        AppHost.receiveSms(AppHost.CENTRAL, "§XYZ§1§Ann§Road§1§x");
        AppHost.advance(1500);
        // Without an alarm SMS, AlarmHandler never starts, so AppHost holds no record for it.
        assertNull(AppHost.service(AlarmHandler.class));
        Intent started;
        // Drains every queued activity start and fails if any of them is New_Alarm.
        while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            assertTrue(!New_Alarm.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
