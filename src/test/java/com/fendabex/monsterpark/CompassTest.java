/*
 * Drives MainActivity in guidance mode with Robolectric sensors to check the compass heading:
 * which sensor source feeds it, how screen rotation and declination turn it into a needle angle,
 * and which status line each missing or bad reading brings. Most tests call guiding, which puts
 * the spot due south of the fix, then send readings through Phone and read back the screen text
 * and the CompassView content description.
 */
package com.fendabex.monsterpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the compass heading, its sources and states, and what CompassView tells. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    /**
     * The fix used by guiding is 1,000 m north of the saved spot on the same longitude, so the
     * spot bears 180° true.
     */
    private static final double NORTH_1KM = Phone.north(1000), LON = Phone.LON;
    private MainActivity activity;

    /** Guidance towards a saved spot 1 km south of the fix, on a phone with these sensors. */
    private void guiding(int... sensorTypes) {
        // Phone.guiding grants permission, stores a spot with 5 m accuracy and adds only these
        // sensors before the activity starts.
        activity = Phone.guiding(5f, sensorTypes).get();
        Phone.gps(activity, NORTH_1KM, LON, 8f);
    }

    private String shown() {
        return Screen.text(activity);
    }

    /** The needle angle CompassView should report for a magnetic heading, spot due south. */
    private static String needleFor(double magnetic) {
        // Declination at the fix position, altitude 0 and the current time turns the magnetic
        // heading into a true one.
        double declination = new GeomagneticField((float) NORTH_1KM, (float) LON, 0, System.currentTimeMillis()).getDeclination();
        // For a magnetic 30 and a declination of, say, -14, the needle sits at 180 - 30 + 14 = 164
        // degrees clockwise.
        return String.format(Locale.US, "%.0f degrees clockwise", NavMath.norm(180 - magnetic - declination));
    }

    private String description() {
        return Screen.compass(activity).getContentDescription().toString();
    }

    @Test public void flatPhoneRotationVectorTurnsTheCardAndPointsTheNeedleAtTheSpot() {
        guiding(Sensor.TYPE_ROTATION_VECTOR);
        // Phone.flat sends a rotation about the vertical axis only, so the phone lies level with
        // its top at magnetic 30.
        Phone.flat(activity, 30);
        assertTrue(shown(), shown().contains("Blue tip points to your car\nSaved spot is S · 180° true"));
        assertTrue(description(), description().contains(needleFor(30)));
    }

    /** Accelerometer and magnetometer readings of a flat phone with its top towards this magnetic heading. */
    private void flatFallback(double degrees) {
        // Gravity straight along +z marks a face-up level phone; the field has 20 units
        // horizontally, turned by the heading, and -40 downward, so its strength stays near 44.7
        // for every heading.
        double heading = Math.toRadians(degrees);
        Phone.sense(activity, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Phone.nanos(), 0, 0, 9.81f);
        Phone.sense(activity, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Phone.nanos(),
                (float) (-20 * Math.sin(heading)), (float) (20 * Math.cos(heading)), -40);
    }

    @Test public void accelerometerAndMagnetometerStandInWithoutARotationVector() {
        guiding(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        flatFallback(250);
        assertTrue(shown(), shown().contains("Blue tip points to your car"));
        assertTrue(description(), description().contains(needleFor(250)));
    }

    @Test public void fallbackTakesOverFromASilentRotationVectorAndKeepsItsHeadingAgainstUnreliableOnes() {
        guiding(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        flatFallback(250);
        // An identity rotation vector at LOW accuracy arrives after the fallback, yet the needle
        // keeps the fallback's 250.
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_LOW, Phone.nanos(), 0, 0, 0, 1);
        assertTrue(shown(), shown().contains("Blue tip points to your car"));
        assertTrue(description(), description().contains(needleFor(250)));
    }

    @Test public void landscapeScreenTakesTheHeadingOfItsTop() {
        guiding(Sensor.TYPE_ROTATION_VECTOR);
        // With the display turned 90 degrees the heading is that of the screen's top: 30 + 90 =
        // 120.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Phone.flat(activity, 30);
        assertTrue(description(), description().contains(needleFor(120)));
    }

    @Test public void tiltedUnreliableAndStaleReadingsEachSayWhy() {
        guiding(Sensor.TYPE_ROTATION_VECTOR);
        assertTrue(shown(), shown().contains("No compass readings received"));
        // x = w = sqrt(0.5) is a 90-degree turn about the device x axis, leaving the phone upright
        // rather than level.
        float half = (float) Math.sqrt(.5);
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Phone.nanos(), half, 0, 0, half);
        assertTrue(shown(), shown().contains("Hold phone face-up and level, like a tray"));
        // Idling the main looper moves the clock on, so the next reading carries a later
        // timestamp.
        Phone.idle(50);
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_LOW, Phone.nanos(), 0, 0, 0, 1);
        assertTrue(shown(), shown().contains("Compass needs calibration · move away from metal"));
        Phone.idle(50);
        Phone.flat(activity, 30);
        // A flat reading followed by 1.6 s of silence makes the heading stale.
        Phone.idle(1_600);
        assertTrue(shown(), shown().contains("Compass readings paused · keep app open"));
    }

    @Test public void restartKeepsTheTargetAndDropsEarlierAndDuplicateReadings() {
        guiding(Sensor.TYPE_ROTATION_VECTOR);
        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Restart compass · keep target");
        // Stamped 0.5 s before now, this reading predates the restart and counts as pre-start.
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Phone.nanos() - 500_000_000L, 0, 0, 0, 1);
        long at = Phone.nanos();
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, at, 0, 0, 0, 1);
        // Same timestamp as the previous reading, so it counts as a duplicate.
        Phone.sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, at, 0, 0, 0, 1);
        Phone.idle(1_000);
        assertTrue(shown(), shown().contains("State: READY · source: Rotation sensor"));
        assertTrue(shown(), shown().contains("Rejected pre-start/future/stale: 1/0/0"));
        assertTrue(shown(), shown().contains("Rejected duplicate/invalid/inactive: 1/0/0"));
        assertEquals(Phone.LAT, Phone.savedLatitude(activity), 0);
        Screen.tap(activity, "Back to compass");
        assertTrue(shown(), shown().contains("Blue tip points to your car"));
    }

    @Test public void compassViewTellsNoHeadingHeadingDirectionAndArrival() {
        CompassView view = new CompassView(RuntimeEnvironment.getApplication());
        assertTrue(view.getContentDescription().toString().startsWith("No heading data"));
        view.setDirection(Float.NaN, 10);
        assertTrue(view.getContentDescription().toString().startsWith("Compass card points to true north"));
        // -30 is reported as 330 degrees clockwise, normalised into 0 to 360.
        view.setDirection(-30f, 10);
        assertTrue(view.getContentDescription().toString().contains(", 330 degrees clockwise"));
        view.setArrival(true);
        assertTrue(view.getContentDescription().toString().startsWith("Near your saved parking spot"));
        view.setArrival(false);
        assertTrue(view.getContentDescription().toString().contains(", 330 degrees clockwise"));
        // A NaN heading brings back the no-data text even after a direction was set.
        view.setHeading(Double.NaN);
        assertTrue(view.getContentDescription().toString().startsWith("No heading data"));
    }
}
