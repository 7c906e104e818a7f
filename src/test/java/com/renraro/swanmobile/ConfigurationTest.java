/*
 * Drives configuration over SMS. Each test resets the app, feeds messages from AppHost.CENTRAL
 * through AppHost.receiveSms, and advances the simulated clock where a reply is awaited. It then
 * reads the stored preferences and the last SMS sent back to the central. Cases covered:
 * CONFIG_SMS with the §SMS§ marker and with §IP§, a message with too few fields, the §SYS§
 * single-value commands, the setup reply, and the 120-second setup timeout.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void smsConfigurationWithoutLicenceAsksTheSystemPhoneForTheSetup() {
        AppHost.receiveSms(AppHost.CENTRAL, AppHost.CONFIG_SMS);
        // Replies to the central are read only after advancing 1500 ms of simulated time, as in
        // the other tests here.
        AppHost.advance(1500);
        SharedPreferences prefs = AppHost.prefs();
        assertEquals(AppHost.UNIT, prefs.getString("settings_unit_phone", ""));
        assertEquals("TCP", prefs.getString("settings_udp_tcp", ""));
        assertEquals(8888, prefs.getInt("settings_system_ip_port", 0));
        assertTrue(prefs.getBoolean("settings_license_valid", false));
        assertTrue(prefs.getBoolean("settings_setup_pending", false));
        // Once the configuration is stored, the unit texts "Swansetup" back to the central and
        // keeps settings_setup_pending true until a setup reply or the timeout.
        assertEquals("Swansetup", AppHost.lastSmsTo(AppHost.CENTRAL));
    }

    @Test
    public void ipConfigurationIsConfirmedAndAsksSwanMobileToConnect() {
        ActivityController<SwanMobile> main = AppHost.launch();
        // Swapping the §SMS§ marker for §IP§ selects IP mode. The reply confirms storage,
        // settings_use_ip_sms becomes "IP", and ctClientSwanMobileService is running.
        AppHost.receiveSms(AppHost.CENTRAL, AppHost.CONFIG_SMS.replace("§SMS§", "§IP§"));
        AppHost.advance(1500);
        assertEquals("Configuration stored succesfully from " + AppHost.UNIT, AppHost.lastSmsTo(AppHost.CENTRAL));
        assertEquals("IP", AppHost.prefs().getString("settings_use_ip_sms", ""));
        assertNotNull(AppHost.service(com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService.class));
        // Destroying the main screen and idling lets its shutdown run inside this test.
        main.destroy();
        AppHost.idle();
    }

    @Test
    public void aMalformedConfigurationIsAnsweredWithAnError() {
        // This message stops after the transport field, so it lacks most of the fields CONFIG_SMS
        // carries. The unit answers with an error and stores no link mode.
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§CON§" + AppHost.UNIT + "§127.0.0.1§8888§TCP");
        AppHost.advance(1500);
        assertEquals("Configuration error from " + AppHost.UNIT, AppHost.lastSmsTo(AppHost.CENTRAL));
        assertFalse(AppHost.prefs().contains("settings_use_ip_sms"));
    }

    @Test
    public void systemPhoneAndSimpleModeMessagesStoreTheirValues() {
        // Each §SYS§ sub-command stores one value without advancing the clock. SAM turns simple
        // mode on, SAT sets its timeout in seconds, and PHO sets the system phone.
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§SAM§ON");
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§SAT§90");
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§PHO§+4520000009");
        SharedPreferences prefs = AppHost.prefs();
        assertTrue(prefs.getBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, false));
        assertEquals(90, prefs.getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
        assertEquals("+4520000009", prefs.getString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, ""));
        // an out-of-range simple-mode timeout falls back to 600 s
        AppHost.receiveSms(AppHost.CENTRAL, "§SYS§SAT§5");
        assertEquals(600, prefs.getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
    }

    @Test
    public void theSetupReplyIsStoredAndEnablesTheMainScreen() {
        ActivityController<SwanMobile> main = AppHost.launch();
        // configureBySms runs the full SMS configuration plus the setup reply. The values checked
        // below, such as settings_sounddur 20 and PIN "1234", come from that reply.
        AppHost.configureBySms();
        SharedPreferences prefs = AppHost.prefs();
        assertEquals(AppHost.CENTRAL, prefs.getString("settings_system_phone", ""));
        assertEquals(20, prefs.getInt("settings_sounddur", 0));
        assertEquals("0*", prefs.getString("settings_ccode", ""));
        assertEquals("1234", prefs.getString("settings_pin", ""));
        assertNotEquals(0L, prefs.getLong("settings_setup_received", 0));
        assertFalse(prefs.getBoolean("settings_setup_pending", true));
        // The already open main screen picks up the setup without a relaunch: its alarm details
        // and contact buttons become enabled.
        assertTrue(((Button) main.get().findViewById(R.id.alarmdetails)).isEnabled());
        assertTrue(((Button) main.get().findViewById(R.id.contact_person)).isEnabled());
    }

    @Test
    public void withoutASetupReplyTheRequestTimesOutAfter120Seconds() {
        AppHost.receiveSms(AppHost.CENTRAL, AppHost.CONFIG_SMS);
        // Pending is still true at 118 s and false by 122 s, which brackets the 120 s timeout.
        // settings_setup_received stays 0 because no reply arrived.
        AppHost.advance(118000);
        assertTrue(AppHost.prefs().getBoolean("settings_setup_pending", false));
        AppHost.advance(4000);
        assertFalse(AppHost.prefs().getBoolean("settings_setup_pending", true));
        assertEquals(0L, AppHost.prefs().getLong("settings_setup_received", 0));
    }
}
