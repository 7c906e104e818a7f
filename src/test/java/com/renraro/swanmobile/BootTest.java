/*
 * Tests boot-time autostart under Robolectric. Each test starts from AppHost.reset(), broadcasts
 * boot completion, and then reports the phone as in service. It then checks whether
 * Start_SwanMobile_Service runs and opens the SwanMobile activity, which depends on the
 * PREF_AUTOSTART_CKH_BOX preference.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * The boot broadcast comes first, then the in-service state. AppHost.idle() after each step
     * lets queued receivers and services run before the next one, so both tests depend on this
     * order.
     */
    private static void bootInService() {
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        AppHost.idle();
    }

    @Test
    public void withAutostartOnBootOpensSwanMobileOnceThePhoneIsInService() {
        AppHost.prefs().edit().putBoolean("PREF_AUTOSTART_CKH_BOX", true).commit();
        bootInService();
        assertNotNull(AppHost.service(Start_SwanMobile_Service.class));
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SwanMobile.class.getName(), started.getComponent().getClassName());
        // The default passed here is true, yet the flag reads false, so it was written back as
        // false after the launch rather than left unset.
        assertFalse(AppHost.prefs().getBoolean("PREF_AUTOSTART_CKH_BOX", true));
    }

    @Test
    public void withoutAutostartBootStartsNothing() {
        bootInService();
        // With the flag never set, neither the service nor an activity start appears, even after
        // an in-service boot.
        assertNull(AppHost.service(Start_SwanMobile_Service.class));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
