/*
 * Tests the timer service. Timers start through startService with a Timer_Message. Each expiry is
 * expected to clear the timer's preference and broadcast the message on the same action. The
 * receiver registered in setUp records these broadcasts by identifier.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Identifiers of timers whose stop broadcast arrived, in arrival order.
     */
    private final List<String> expired = new ArrayList<String>();

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timer_Message msg = intent.getParcelableExtra("stopTimer");
                // Broadcasts on this action that carry no stopTimer message are ignored.
                if (msg != null) {
                    expired.add(msg.Identifier);
                }
            }
        }, new IntentFilter("com.renraro.swanmobile.TIMER_CONTROL"));
    }

    private static void start(String id, String preference, int seconds) {
        Timer_Message msg = new Timer_Message();
        msg.Identifier = id;
        msg.Preference = preference;
        msg.Timeout = seconds;
        // The preference is set true first so the test can see the expiry clear it.
        AppHost.prefs().edit().putBoolean(preference, true).commit();
        AppHost.app().startService(new Intent("com.renraro.swanmobile.TIMER_CONTROL").putExtra("startTimer", msg));
        // Lets the service handle the start before the caller goes on.
        AppHost.idle();
    }

    @Test
    public void anExpiredTimerClearsItsPreferenceAndIsBroadcast() {
        start("OnTimeout_Test", "TEST_PENDING", 2);
        start("OnTimeout_Cancelled", "OTHER_PENDING", 2);
        // Restarting the same identifier with timeout 0 is expected, per the assertions below, to
        // cancel its running timer: it never expires, and OTHER_PENDING stays true.
        start("OnTimeout_Cancelled", "OTHER_PENDING", 0);
        // The 2-second timer has not fired after an advance of 1800 but has fired after 400 more,
        // which brackets its expiry.
        AppHost.advance(1800);
        assertTrue(AppHost.prefs().getBoolean("TEST_PENDING", false));
        AppHost.advance(400);
        assertFalse(AppHost.prefs().getBoolean("TEST_PENDING", true));
        AppHost.advance(3000);
        assertEquals(1, expired.size());
        assertEquals("OnTimeout_Test", expired.get(0));
        assertTrue(AppHost.prefs().getBoolean("OTHER_PENDING", false));
    }
}
