/*
 * Checks the main screen before and after setup. Without setup it shows a toast and disabled
 * buttons; with setup the buttons are enabled and the stored contact name is shown. It also checks
 * the options menu's settings, about and exit items, and four buttons that send test SMS messages
 * or queue alarms.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void withoutSetupTheMainScreenAsksForItAndStaysDisabled() {
        SwanMobile main = AppHost.launch().get();
        // With no setup stored, launching shows the missing-setup toast.
        assertEquals(main.getString(R.string.settings_missing_setup), ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.alarmgroups)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.contact_person)).isEnabled());
    }

    @Test
    public void onceSetUpTheButtonsEnableAndTheContactNameShows() {
        AppHost.configureBySms();
        AppHost.prefs().edit().putString(Contact.CONTACT_NAME, "Anna Berg").commit();
        SwanMobile main = AppHost.launch().get();
        assertTrue(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
        assertTrue(((Button) main.findViewById(R.id.alarmgroups)).isEnabled());
        assertTrue(((Button) main.findViewById(R.id.contact_person)).isEnabled());
        assertEquals("Anna Berg", ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
        // the alarm button belongs to the IP link only
        assertEquals(View.INVISIBLE, main.findViewById(R.id.alarmbutton).getVisibility());
    }

    @Test
    public void theOptionsMenuOpensSettingsAndAboutAndExitFinishes() {
        AppHost.configureBySms();
        SwanMobile main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.about_menu_item);
        Intent about = shadowOf(main).getNextStartedActivity();
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        // In this environment there is no IMSI, IP address or link, so About shows the IMSI error
        // text, "0" and the disconnected text.
        assertEquals("1.0", text(screen, R.id.about_version_text));
        assertEquals(screen.getString(R.string.about_license_text2), text(screen, R.id.about_license_text));
        assertEquals(screen.getString(R.string.about_imsi_error), text(screen, R.id.about_imsi_text));
        assertEquals("0", text(screen, R.id.about_ip_text));
        assertEquals(screen.getString(R.string.about_ct_disconnected), text(screen, R.id.about_ct_text));

        shadowOf(main).clickMenuItem(R.id.exit_menu_item);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTestButtonsSendTheirTestMessages() {
        AppHost.configureBySms();
        SwanMobile main = AppHost.launch().get();

        main.findViewById(R.id.about_button).performClick();
        AppHost.advance(1500);
        // about_button makes the unit send a licence query to a fixed number.
        assertEquals("§LIC§SwanMobilePda", AppHost.lastSmsTo("+4500000002"));

        main.findViewById(R.id.continue_button).performClick();
        AppHost.advance(1500);
        assertEquals("Configuration error from +4500000001", AppHost.lastSmsTo("+4500000001"));
        // Both continue_button and exit_button make the unit answer a fixed number with a
        // configuration error. The sent log is cleared between them so the second reply is checked
        // on its own.
        AppHost.sent.clear();
        main.findViewById(R.id.exit_button).performClick();
        AppHost.advance(1500);
        assertEquals("Configuration error from +4500000001", AppHost.lastSmsTo("+4500000001"));

        main.findViewById(R.id.new_button).performClick();
        AppHost.advance(15000);
        // After 15 s, three alarms are queued in AlarmHandler's newalarm_array, which is read by
        // reflection.
        List<?> queue = (List<?>) AppHost.get(AppHost.service(AlarmHandler.class), "newalarm_array");
        assertEquals(3, queue.size());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
