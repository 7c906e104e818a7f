/*
 * Robolectric tests of the Settings screen: the summaries shown after an SMS setup, the update
 * entry's request and wait dialog, and the PIN box, which needs the PIN before it can be
 * unchecked. Each test starts from AppHost.reset and moves time on with AppHost.advance.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void theSettingsScreenShowsTheSetupPhoneAndTheLastSetupTime() {
        AppHost.configureBySms();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference phone = settings.findPreference(Settings.PREF_SETUP_PHONE);
        assertEquals(AppHost.CENTRAL, phone.getSummary().toString());
        // Formats the stored setup time the way the summary is expected to show it; a missing key
        // would give time 0.
        String when = Alarm_Message.DateFormat.format(new Date(AppHost.prefs().getLong(Settings.SETTINGS_LAST_SETUP_RECEIVED, 0)));
        assertEquals(settings.getString(R.string.settings_update_time_summary) + " " + when,
                settings.findPreference(Settings.PREF_SETUP_UPDATE).getSummary().toString());
    }

    @Test
    public void theUpdateEntryAsksForALicenceWhichARefusingReplyDoesNotGrant() {
        AppHost.prefs().edit().putString(Settings.PREF_SETUP_PHONE, AppHost.CENTRAL).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicks the second row of the list, which the test expects to be the update entry.
        settings.getListView().performItemClick(null, 1, 1);
        // The request is checked only after this advance, so the test expects it to be sent after
        // a delay rather than at the click.
        AppHost.advance(1500);
        assertEquals("§LIC§SwanMobilePda", AppHost.lastSmsTo(AppHost.CENTRAL));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        // A refusing reply leaves the licence invalid and, as the next assertions show, does not
        // close the wait dialog.
        AppHost.receiveSms(AppHost.CENTRAL, "§LIC§SwanMobilePda§NO");
        assertFalse(AppHost.prefs().getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
        assertTrue(wait.isShowing());
        // Only after this longer advance does the test expect the pending flag cleared and the
        // dialog closed; the default true in the next line means the flag must be stored as false.
        AppHost.advance(121000);
        assertFalse(AppHost.prefs().getBoolean(Settings.SETTINGS_LICENSE_PENDING, true));
        assertFalse(AppHost.prefs().getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
        assertFalse(wait.isShowing());
    }

    @Test
    public void uncheckingThePinBoxAsksForThePinAndAWrongOneKeepsItChecked() {
        AppHost.configureBySms();
        AppHost.prefs().edit().putBoolean(Settings.PREF_PIN_CKH_BOX, true).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBoxPreference pin = (CheckBoxPreference) settings.findPreference(Settings.PREF_PIN_CKH_BOX);
        // Unchecking through setChecked is expected to start the PIN screen, which answerPin then
        // answers.
        pin.setChecked(false);
        PinTest.answerPin(settings, "0000");
        // A wrong PIN puts the box back to checked and shows the wrong-PIN toast.
        assertTrue(pin.isChecked());
        assertEquals(settings.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());

        pin.setChecked(false);
        PinTest.answerPin(settings, "1234");
        // The default true means this passes only when the unchecked state was actually stored.
        assertFalse(AppHost.prefs().getBoolean(Settings.PREF_PIN_CKH_BOX, true));
    }
}
