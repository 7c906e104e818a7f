/*
 * Checks the alarm archive under Robolectric, first directly through AlarmDbAdapter and then
 * through the history screens that list each archive table. setUp builds AlarmDetailsMain and
 * idles, and the tests then use the static AlarmDbService.AlarmDatabase. Rows are written with a
 * small builder that varies only ID, name, received time and the called flag. Screens the main
 * screen starts are captured as intents and built by hand, because Robolectric does not launch
 * them itself.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryTest {

    private AlarmDetailsMain main;

    @Before
    public void setUp() {
        AppHost.reset();
        main = Robolectric.buildActivity(AlarmDetailsMain.class).setup().get();
        // Runs the looper and delivers service starts, so work queued by the screen's startup is
        // done before a test touches the database.
        AppHost.idle();
    }

    /**
     * Builds a finished patient-call alarm; the other fields keep the defaults of a new
     * Alarm_Message.
     */
    private static Alarm_Message alarm(int id, String name, long time, boolean called) {
        Alarm_Message a = new Alarm_Message();
        a.Alarm_ID = id;
        a.Name = name;
        a.ReceivedTime = new Date(time);
        a.Flags[Alarm_Message.IsCalled] = called;
        a.Status = Alarm_Message.AlarmStatus.FINISHED;
        a.Alarm_Type = Alarm_Message.AlarmTypes.PATIENT_CALL;
        return a;
    }

    @Test
    public void theArchiveKeepsAlarmsWithTheirFlagsAndEnums() {
        AlarmDbAdapter db = AlarmDbService.AlarmDatabase.open();
        Alarm_Message a = alarm(7, "Ann", 1000000000000L, true);
        a.Flags[Alarm_Message.IsViaIP] = true;
        a.Alarm_Type = Alarm_Message.AlarmTypes.FIRE;
        // The returned row key is kept to fetch and delete this exact row later, independent of
        // Alarm_ID.
        long first = db.createAlarm_Message(a, AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        db.createAlarm_Message(alarm(8, "Bo", 1000000500000L, false), AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        assertEquals(2, db.fetchCount(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT));
        assertEquals(0, db.fetchCount(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED));

        // The test expects Bo, received 500 seconds after Ann, at index 0, so rows come back
        // newest first.
        List<Alarm_Message> all = db.fetchtAll(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        assertEquals("Bo", all.get(0).Name);
        Alarm_Message back = all.get(1);
        assertEquals(7, back.Alarm_ID);
        assertTrue(back.Flags[Alarm_Message.IsCalled]);
        assertTrue(back.Flags[Alarm_Message.IsViaIP]);
        // IsActive was never set, so it must still be false after the round trip while the two set
        // flags stay true.
        assertFalse(back.Flags[Alarm_Message.IsActive]);
        assertEquals(Alarm_Message.AlarmTypes.FIRE, back.Alarm_Type);
        assertEquals(Alarm_Message.AlarmStatus.FINISHED, back.Status);
        assertEquals(1000000000000L, back.ReceivedTime.getTime());
        android.database.Cursor row = db.fetchAlarm_Message_Cursor(first, AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        // The test expects column 2 of the raw row to be the name, after the key and ALARM_ID in
        // AlarmDbHelper's column list.
        assertEquals("Ann", row.getString(2));
        row.close();

        assertTrue(db.deleteAlarm_Message(first, AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT));
        assertEquals(1, db.fetchCount(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT));
        db.close();
    }

    @Test
    public void historyListsArchivedAlarmsNewestFirstAndOpensOne() {
        AlarmDbAdapter db = AlarmDbService.AlarmDatabase.open();
        db.createAlarm_Message(alarm(1, "Older", 1000000000000L, false), AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        db.createAlarm_Message(alarm(2, "Newer", 1000000900000L, true), AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        db.createAlarm_Message(alarm(3, "Other", 1000000900000L, true), AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
        db.close();

        // The accept button opens the list of the accepted table; its intent is captured and the
        // list is built from it.
        main.findViewById(R.id.alarmdetail_accept).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        AlarmDetailsList list = Robolectric.buildActivity(AlarmDetailsList.class, open).setup().get();
        ListView view = list.getListView();
        // Only the two accepted rows count; the third row lives in the cancelled table.
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("Newer", ((Alarm_Message) view.getAdapter().getItem(0)).Name);
        ImageView icon = (ImageView) view.getAdapter().getView(0, null, view).findViewById(R.id.alarmitem_icon);
        // The icon follows the IsCalled flag: Newer was called and gets accept_call, Older was not
        // and gets accept_nocall.
        assertEquals(R.drawable.accept_call, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = (ImageView) view.getAdapter().getView(1, null, view).findViewById(R.id.alarmitem_icon);
        assertEquals(R.drawable.accept_nocall, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Position 1 is Older, which opens New_Alarm with the alarm as the AlarmHandler_NewAlarm
        // parcelable.
        view.performItemClick(null, 1, 1);
        Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(New_Alarm.class.getName(), shown.getComponent().getClassName());
        assertEquals("Older", ((Alarm_Message) shown.getParcelableExtra("AlarmHandler_NewAlarm")).Name);

        // The cancelled list holds the one row written there, and the timed-out list holds none,
        // since this test wrote nothing to it.
        main.findViewById(R.id.alarmdetails_cancel).performClick();
        list = Robolectric.buildActivity(AlarmDetailsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, list.getListView().getAdapter().getCount());
        main.findViewById(R.id.alarmdetail_timeout).performClick();
        list = Robolectric.buildActivity(AlarmDetailsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
