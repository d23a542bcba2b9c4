/*
 * Runs MainActivity through Robolectric for the location jobs: saving a spot from a fresh fix,
 * saving a rough one after confirming, replacing or keeping a spot, guidance text, arrival, and
 * pausing. Tests either launch with nothing saved or start in guidance from a spot at Phone.LAT,
 * Phone.LON, then tap buttons by their text, answer permission requests and feed fixes through
 * Phone, and check both the screen and the parking preferences.
 */
package com.fendabex.monsterpark;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 2 to 5, 7 and 8: saving, rough saving, replacing, guidance, arrival, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private static final double LAT = Phone.LAT, LON = Phone.LON;
    private MainActivity activity;

    private void launch() {
        activity = Phone.start().get();
    }

    private void guiding(float savedAccuracy) {
        activity = Phone.guiding(savedAccuracy).get();
    }

    private String shown() {
        return Screen.text(activity);
    }

    @Test public void setTargetAsksPermissionThenSavesAFreshPreciseFixAndIgnoresBadOnes() {
        launch();
        Screen.tap(activity, "SET TARGET");
        Phone.answer(activity, true);
        assertTrue(shown(), shown().contains("Acquiring a fresh location"));
        // A 20 s old GPS fix is not saved; FixPolicy.saveable in RulesTest refuses any fix over
        // 10,000 ms old.
        Phone.fix(activity, GPS_PROVIDER, LAT, LON, 5f, 20_000);
        // Latitude 91 is out of range and a NaN accuracy is invalid, so neither is saved.
        Phone.gps(activity, 91, LON, 5f);
        Phone.gps(activity, LAT, LON, Float.NaN);
        assertFalse(Phone.parking(activity).contains("lat"));

        // A fresh 12 m fix is saved at once, unlike the 40 m fix in the rough-save test.
        Phone.gps(activity, LAT, LON, 12f);
        assertEquals(LAT, Phone.savedLatitude(activity), 0);
        assertEquals(12f, Phone.parking(activity).getFloat("accuracy", 0), 0);
        assertTrue(shown(), shown().contains("Finding your current location"));
        assertTrue(shown(), shown().contains("SET TARGET"));
    }

    @Test public void refusedPermissionAndLocationOffEachExplainThemselves() {
        launch();
        Screen.tap(activity, "SET TARGET");
        Phone.answer(activity, false);
        Screen.dialog("Location permission");
        // With permission now granted but location switched off, the app explains and no save
        // starts.
        Phone.location(activity).setLocationEnabled(false);
        Screen.tap(activity, "SET TARGET");
        Phone.answer(activity, true);
        Screen.dialog("Turn on phone location");
        assertFalse(shown(), shown().contains("CANCEL SAVE"));
    }

    @Test public void roughFixSavesOnlyOnceConfirmed() {
        launch();
        Screen.tap(activity, "SET TARGET");
        Phone.answer(activity, true);
        // A 40 m fix is not saved on its own; it needs the approximate-save button and a
        // confirmation.
        Phone.gps(activity, LAT, LON, 40f);
        assertFalse(Phone.parking(activity).contains("lat"));
        Screen.tap(activity, "Save approximate target…");
        Screen.press(Screen.dialog("Save a rough spot?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(40f, Phone.parking(activity).getFloat("accuracy", 0), 0);
        // 40 m shows as ±132 ft: 40 × 3.28084 = 131.2, and accuracy text rounds up to whole feet.
        assertTrue(shown(), shown().contains(" · ±132 ft"));
    }

    @Test public void replacingAsksFirstAndKeepCancelOrTimeOutLeaveTheOldSpot() {
        guiding(5f);
        Screen.tap(activity, "SET TARGET");
        Screen.press(Screen.dialog("Are you sure?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shown().contains("CANCEL SAVE"));

        Screen.tap(activity, "SET TARGET");
        Screen.press(Screen.dialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        Screen.tap(activity, "CANCEL SAVE");
        assertTrue(shown(), shown().contains("SET TARGET"));

        Screen.tap(activity, "SET TARGET");
        Screen.press(Screen.dialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        // A 40 m fix is too loose to save by itself, so after 61 s the save ends and the old 5 m
        // spot stays.
        Phone.gps(activity, Phone.north(500), LON, 40f);
        Phone.idle(61_000);
        assertTrue(shown(), shown().contains("SET TARGET"));
        assertEquals(LAT, Phone.savedLatitude(activity), 0);
        assertEquals(5f, Phone.parking(activity).getFloat("accuracy", 0), 0);
    }

    @Test public void guidanceShowsDistanceAccuracyAndBearingOfTheChosenFix() {
        guiding(5f);
        // 1,000 m shows as ~3,280 ft (3,280.8 rounded to tens), accuracies 8 and 5 m as 27 and 17
        // ft rounded up, and no sensor was added, so the compass reports none.
        Phone.gps(activity, Phone.north(1000), LON, 8f);
        assertTrue(shown(), shown().contains("~3,280 ft"));
        assertTrue(shown(), shown().contains("Now ±27 ft · Saved ±17 ft"));
        assertTrue(shown(), shown().contains("Saved spot is S · 180° true\nCompass sensors unavailable"));
        // A far looser network fix right after does not replace the precise one.
        Phone.fix(activity, NETWORK_PROVIDER, Phone.north(3000), LON, 300f, 0);
        assertTrue(shown(), shown().contains("~3,280 ft"));
    }

    @Test public void arrivingNearTheSpotSpinsTheNeedle() {
        guiding(4f);
        // Frame callbacks are held back from here on, so idling the looper does not run animation
        // frames.
        ShadowChoreographer.setPaused(true);
        // 3 m away with both accuracies at 4 m is inside the arrival limits that RulesTest checks.
        Phone.gps(activity, Phone.north(3), LON, 4f);
        assertTrue(shown(), shown().contains("Near your saved spot"));
        assertTrue(Screen.compass(activity).getContentDescription().toString().startsWith("Near your saved parking spot"));
    }

    @Test public void pauseAndResumeFromTheOptionsPage() {
        guiding(5f);
        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Pause guidance · keep target");
        assertTrue(shown(), shown().contains("Navigation paused. Your saved spot is kept."));
        // While paused, a fix 1 km away shows only that the spot is saved, with no distance.
        Phone.gps(activity, Phone.north(1000), LON, 8f);
        assertTrue(shown(), shown().contains("Spot saved"));

        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Resume guidance · keep target");
        Phone.gps(activity, Phone.north(1000), LON, 8f);
        assertTrue(shown(), shown().contains("~3,280 ft"));
        assertEquals(LAT, Phone.savedLatitude(activity), 0);
    }
}
