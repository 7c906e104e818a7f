package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void withoutSetupTheMainScreenAsksForItAndStaysDisabled() {
        ActivityController<SwanMobile> c = Robolectric.buildActivity(SwanMobile.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.idle();
        SwanMobile main = c.get();
        assertEquals(main.getString(R.string.settings_missing_setup), ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.alarmgroups)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.contact_person)).isEnabled());
    }
}
