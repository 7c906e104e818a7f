/*
 * Robolectric tests of the PIN gate. Each test resets the app host, configures it by SMS and sets
 * the PIN box preference, so launching the main screen starts the PIN screen for a result.
 * answerPin drives that screen and feeds its result back to the caller. The tests then check the
 * stored grant flag, the toast and whether the caller finishes.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.configureBySms();
        // Committed before any launch, so the main screen finds the box checked when it starts.
        AppHost.prefs().edit().putBoolean("PREF_PIN_CKH_BOX", true).commit();
    }

    /** Types a PIN into the PIN screen that caller started for a result and hands the result back. */
    static void answerPin(Activity caller, String pin) {
        // Takes the caller's next pending startActivityForResult request; the assertion below
        // fails if that request was not for the PIN screen.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PIN.class.getName(), request.intent.getComponent().getClassName());
        // Building the screen from the request's own intent hands the caller's extras to the PIN
        // screen.
        PIN screen = Robolectric.buildActivity(PIN.class, request.intent).setup().get();
        ((EditText) screen.findViewById(R.id.pin_text)).setText(pin);
        screen.findViewById(R.id.pin_ok).performClick();
        assertTrue(screen.isFinishing());
        // This must follow the click, because the screen's result code and intent are set only
        // once OK is pressed. receiveResult calls the caller's onActivityResult, and idle then
        // runs whatever that call posted.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.idle();
    }

    @Test
    public void theRightPinGrantsAccess() {
        SwanMobile main = AppHost.launch().get();
        // The default true makes this pass only when the launch has actually stored false, not
        // when the key is missing.
        assertFalse(AppHost.prefs().getBoolean(SwanMobile.ACCESS_PIN_GRANTED, true));
        answerPin(main, "1234");
        assertTrue(AppHost.prefs().getBoolean(SwanMobile.ACCESS_PIN_GRANTED, false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aWrongOrEmptyPinClosesTheApp() {
        SwanMobile main = AppHost.launch().get();
        answerPin(main, "9999");
        assertEquals(main.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // Again the default true means the grant flag must be stored as false.
        assertFalse(AppHost.prefs().getBoolean(SwanMobile.ACCESS_PIN_GRANTED, true));

        // A fresh launch is needed because the first one is finishing; an empty PIN must close the
        // app the same way.
        SwanMobile again = AppHost.launch().get();
        answerPin(again, "");
        assertTrue(again.isFinishing());
    }

    @Test
    public void thePinScreenIgnoresBackUnlessTheCallerAllowsIt() {
        Intent refuse = new Intent(AppHost.app(), PIN.class);
        android.os.Bundle b = new android.os.Bundle();
        b.putBoolean("Allow", false);
        refuse.putExtra("BackPressed", b);
        // The Bundle under BackPressed carries the Allow flag that the PIN screen checks when back
        // is pressed.
        PIN screen = Robolectric.buildActivity(PIN.class, refuse).setup().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The same Bundle now says Allow true and is put into a copy of the first intent.
        b.putBoolean("Allow", true);
        PIN allowed = Robolectric.buildActivity(PIN.class, new Intent(refuse).putExtra("BackPressed", b)).setup().get();
        allowed.onBackPressed();
        assertTrue(allowed.isFinishing());
    }
}
