/*
 * A single Robolectric test launches MainActivity twice through the launcher intent. The first
 * launch expects the empty prompt, the SET TARGET text, no action bar and a decodable housing
 * bitmap. After Phone.spot is called on that first activity, a second launch expects the prompt
 * gone and the waiting text shown.
 */
package com.fendabex.monsterpark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensMainScreenThenGuidanceOnceASpotIsSaved() {
        MainActivity first = Screen.launcher().setup().get();
        String shown = Screen.text(first);
        assertTrue(shown, shown.contains("No parking spot saved yet"));
        assertTrue(shown, shown.contains("SET TARGET"));
        // AppTheme has no action bar, and the housing art decodes from the resource table.
        assertNull(first.getActionBar());
        assertNotNull(BitmapFactory.decodeResource(first.getResources(), R.drawable.compass_housing));

        Phone.spot(first, 47.6, -122.3, 5f);
        // This is a new activity instance, so its different text can only come from state that
        // Phone.spot left outside the first activity.
        MainActivity second = Screen.launcher().setup().get();
        shown = Screen.text(second);
        assertFalse(shown, shown.contains("No parking spot saved yet"));
        assertTrue(shown, shown.contains("Waiting for location"));
    }
}
