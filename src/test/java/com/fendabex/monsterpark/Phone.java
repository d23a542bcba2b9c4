package com.fendabex.monsterpark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: plays the phone's location, sensors, permission answers and clock. */
final class Phone {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /** Metres per degree of latitude on the app's 6371 km sphere. */
    static final double METRES_PER_DEGREE = 6_371_000 * Math.PI / 180;
    /** Where the tests park. */
    static final double LAT = 45.5017, LON = -73.5673;

    private Phone() { }

    /** The latitude this many metres north of the parked spot. */
    static double north(double metres) {
        return LAT + metres / METRES_PER_DEGREE;
    }

    /** Starts the app through its launcher with location on and these sensors, then lets 30 s pass. */
    static ActivityController<MainActivity> start(int... sensorTypes) {
        ActivityController<MainActivity> controller = Screen.launcher();
        addSensors(controller.get(), sensorTypes);
        locationOn(controller.get());
        controller.setup();
        idle(30_000);
        return controller;
    }

    /** As start, with permission granted and a spot saved at LAT, LON, so the app opens into guidance. */
    static ActivityController<MainActivity> guiding(float savedAccuracy, int... sensorTypes) {
        grant();
        spot(RuntimeEnvironment.getApplication(), LAT, LON, savedAccuracy);
        return start(sensorTypes);
    }

    static ShadowLocationManager location(Activity activity) {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    static void locationOn(Activity activity) {
        ShadowLocationManager manager = location(activity);
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /** Answers the app's last permission request: granted, or refused. */
    static void answer(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) grant();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A fix ageMillis old from provider, sent after the 1 s request interval has passed. */
    static void fix(Activity activity, String provider, double latitude, double longitude, float accuracy, long ageMillis) {
        idle(1100);
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - Duration.ofMillis(ageMillis).toNanos());
        location(activity).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    static void gps(Activity activity, double latitude, double longitude, float accuracy) {
        fix(activity, LocationManager.GPS_PROVIDER, latitude, longitude, accuracy, 0);
    }

    static ShadowSensorManager sensors(Activity activity) {
        return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    /** Gives the phone these sensors; call before the activity is set up. */
    static void addSensors(Activity activity, int... types) {
        for (int type : types) sensors(activity).addSensor(ShadowSensor.newInstance(type));
    }

    static long nanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /** One reading, stamped at nanos, from the phone's sensor of this type. */
    static void sense(Activity activity, int type, int accuracy, long nanos, float... values) {
        Sensor sensor = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setAccuracy(accuracy)
                .setTimestamp(nanos).build());
        ShadowLooper.idleMainLooper();
    }

    /** The rotation vector of a phone lying flat with its top towards this magnetic heading. */
    static void flat(Activity activity, double heading) {
        double half = Math.toRadians(-heading) / 2;
        sense(activity, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, nanos(),
                0, 0, (float) Math.sin(half), (float) Math.cos(half));
    }

    static SharedPreferences parking(Context context) {
        return context.getSharedPreferences("parking", Context.MODE_PRIVATE);
    }

    /** Saves a spot in the app's preferences as the app itself would. */
    static void spot(Context context, double latitude, double longitude, float accuracy) {
        parking(context).edit().putLong("lat", Double.doubleToLongBits(latitude))
                .putLong("lon", Double.doubleToLongBits(longitude)).putFloat("accuracy", accuracy)
                .putLong("time", System.currentTimeMillis()).commit();
    }

    static double savedLatitude(Context context) {
        return Double.longBitsToDouble(parking(context).getLong("lat", 0));
    }
}
