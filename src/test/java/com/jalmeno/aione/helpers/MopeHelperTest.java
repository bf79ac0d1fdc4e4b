/*
 * Checks MopeHelper: buildLink must replace every {id} in the template with the id, and
 * inflateBrowser must start an ACTION_VIEW intent for that link, read back through Robolectric's
 * shadow activity.
 */
package com.jalmeno.aione.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MopeHelperTest {

    @Test
    public void buildLinkFillsEveryIdAndInflateBrowserOpensIt() {
        // The template holds {id} twice, so replacing only the first would fail the check.
        String link = MopeHelper.buildLink("https://pay.example/{id}/status/{id}", "p-7");
        assertEquals("https://pay.example/p-7/status/p-7", link);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MopeHelper(activity).inflateBrowser(link);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }
}
