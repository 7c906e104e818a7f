/*
 * Checks each resource pinned in public.xml against both the generated R class and the runtime
 * resource table.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyShippedResourceResolvesUnderItsRNumber() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        // An entry matches only if its attributes appear in exactly the order type, name, id.
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(pins);
        Resources res = AppHost.app().getResources();
        int count = 0;
        while (m.find()) {
            // Parsed as a long and then cast, because Integer.parseInt rejects hex above 7fffffff;
            // for example, 7f010000 gives 2130771968.
            int id = (int) Long.parseLong(m.group(3), 16);
            int rValue = Class.forName("com.renraro.swanmobile.R$" + m.group(1)).getField(m.group(2)).getInt(null);
            assertEquals(m.group(2), rValue, id);
            assertEquals(m.group(1), res.getResourceTypeName(id));
            assertEquals(m.group(2), res.getResourceEntryName(id));
            count++;
        }
        // Guards against a pattern that matches nothing and would let the loop pass with no
        // checks.
        assertTrue(count > 200);
    }
}
