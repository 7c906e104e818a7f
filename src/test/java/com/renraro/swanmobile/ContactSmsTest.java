/*
 * Exercises the contact-person flow over SMS on a configured unit. The Contact screen's start
 * button asks for a PIN and sends §CONTACT§START with it. A §CONTACT§ reply naming the person
 * updates the main screen and swaps which button is enabled. Stop sends §CONTACT§STOP with the
 * same PIN, and an empty §CONTACT§ reply restores the idle text.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSmsTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.configureBySms();
    }

    @Test
    public void becomingAndStoppingBeingContactPerson() {
        SwanMobile main = AppHost.launch().get();
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        Button start = (Button) contact.findViewById(R.id.contact_start);
        Button stop = (Button) contact.findViewById(R.id.contact_stop);
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());

        start.performClick();
        PinTest.answerPin(contact, "4321");
        AppHost.advance(1500);
        assertEquals("§CONTACT§START§4321", AppHost.lastSmsTo(AppHost.CENTRAL));
        // CONTACT_PENDING is set once the start message goes out, before the central has answered.
        assertTrue(AppHost.prefs().getBoolean(Contact.CONTACT_PENDING, false));

        AppHost.receiveSms(AppHost.CENTRAL, "§CONTACT§Anna Berg");
        assertEquals("Anna Berg", ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());

        // Stop needs no second PIN dialog here; its message reuses the PIN entered at start.
        stop.performClick();
        AppHost.advance(1500);
        assertEquals("§CONTACT§STOP§4321", AppHost.lastSmsTo(AppHost.CENTRAL));
        AppHost.receiveSms(AppHost.CENTRAL, "§CONTACT§");
        assertEquals(main.getString(R.string.contact_person_idle),
                ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
        assertTrue(start.isEnabled());
    }
}
