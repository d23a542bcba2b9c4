/*
 * Turns device sensor events into a compass heading and publishes it as immutable Sample objects
 * to a Listener. start registers the rotation-vector sensor and, if that fails, an accelerometer
 * and magnetometer pair. onSensorChanged filters each event by session, timestamp and accuracy and
 * builds a rotation matrix; publishMatrix aligns it to the screen, checks flatness and emits a
 * READY heading, while reject emits the non-READY states. A watchdog re-posted every 250 ms tries
 * the fallback pair once no usable rotation reading has arrived after 1500 ms, and republishes
 * when getSample's state changes, for example to STALE.
 */
package com.fendabex.monsterpark;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

public final class HeadingTracker implements SensorEventListener {
    /**
     * MISSING is set only when no source registers. TILTED comes from the flatness check and
     * UNRELIABLE from bad values, accuracy or matrix failures. STALE comes from getSample or from
     * an unpaired fallback reading. WAITING is used before any reading, and READY is the only
     * state that carries a heading.
     */
    public enum State { MISSING, WAITING, TILTED, UNRELIABLE, STALE, READY }

    /**
     * Always called with getSample(), so it may receive a derived STALE sample rather than the
     * stored one.
     */
    public interface Listener {
        void onHeadingChanged(Sample sample);
    }

    /**
     * heading is NaN and quality 0 for every non-READY sample built here, and flat is true only on
     * READY. sampleTime is in elapsedRealtime milliseconds; 0 means no timestamp, and getSample
     * then never reports it as stale.
     */
    public static final class Sample {
        public final State state;
        public final double heading;
        public final long sampleTime;
        public final int quality;
        public final boolean flat;
        public final String source;
        private Sample(State state, double heading, long sampleTime, int quality,
                boolean flat, String source) {
            this.state = state;
            this.heading = heading;
            this.sampleTime = sampleTime;
            this.quality = quality;
            this.flat = flat;
            this.source = source;
        }
    }

    private final Activity activity;
    private final Listener listener;
    private final SensorManager manager;
    private final Sensor vector;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Sensor callbacks, because it is passed to registerListener, and the watchdog both run on
     * this main-looper handler, so they never interleave.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * acceleration and magnetic keep the latest accepted three-axis fallback readings so the two
     * can be paired; the matrix arrays and orientation are scratch space reused on every event.
     */
    private final float[] acceleration = new float[3];
    private final float[] magnetic = new float[3];
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];
    private boolean active;
    private boolean vectorRegistered;
    /**
     * True only after a rotation-vector sample has been published; cleared at the start of every
     * new rotation event and when its accuracy drops below MEDIUM.
     */
    private boolean vectorUsable;
    private boolean fallbackRegistered;
    /**
     * Limits startFallback to a single try per session, whether it is called by start or by the
     * watchdog.
     */
    private boolean fallbackAttempted;
    private int startCount;
    /**
     * Session start in elapsedRealtime ms; events timestamped earlier are dropped as pre-start.
     */
    private long started;
    private long callbacks;
    private long vectorCallbacks;
    private long accelerationCallbacks;
    private long magneticCallbacks;
    private long invalidDrops;
    private long duplicateDrops;
    private long staleDrops;
    private long futureDrops;
    private long preStartDrops;
    private long inactiveDrops;
    private long lastArrival;
    private long lastEventTime;
    /**
     * Timestamps in ms of the last accepted event from each sensor, 0 meaning none this session;
     * each must strictly increase, or the event counts as a duplicate.
     */
    private long accelerationTime;
    private long magneticTime;
    private long vectorTime;
    private int accelerationQuality;
    private int magneticQuality;
    private int vectorQuality;
    /**
     * Display rotation at the last READY publish; -1 makes the first publish of a session
     * unsmoothed.
     */
    private int previousRotation = -1;
    // -1 means no raw accuracy has been received yet
    private int rawVectorQuality = -1;
    private int rawAccelerationQuality = -1;
    private int rawMagneticQuality = -1;
    private String vectorRegistration = "not attempted";
    private String accelerationRegistration = "not attempted";
    private String magneticRegistration = "not attempted";
    private Sample sample = invalid(State.WAITING, "");

    /**
     * If no SensorManager is available, all three sensors stay null, no registration succeeds, and
     * start publishes MISSING.
     */
    public HeadingTracker(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        manager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        vector = manager == null ? null :
                manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = manager == null ? null :
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = manager == null ? null :
                manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Has no effect while already active. It resets every per-session counter, timestamp and
     * status so diagnostics describe only this session. It then registers the rotation vector,
     * falls back immediately if that fails, notifies once and arms the watchdog.
     */
    public void start() {
        if (active) return;
        active = true;
        started = SystemClock.elapsedRealtime();
        ++startCount;
        vectorUsable = false;
        callbacks = invalidDrops = duplicateDrops = staleDrops = futureDrops = 0;
        preStartDrops = inactiveDrops = 0;
        lastEventTime = lastArrival = 0;
        vectorCallbacks = accelerationCallbacks = magneticCallbacks = 0;
        rawVectorQuality = rawAccelerationQuality = rawMagneticQuality = -1;
        vectorRegistration = accelerationRegistration = magneticRegistration =
                "not attempted";
        accelerationTime = magneticTime = vectorTime = 0;
        accelerationQuality = magneticQuality = vectorQuality = 0;
        previousRotation = -1;
        fallbackRegistered = fallbackAttempted = false;
        sample = invalid(State.WAITING, "");
        vectorRegistered = register(vector);
        if (!vectorRegistered) startFallback();
        if (!vectorRegistered && !fallbackRegistered) {
            sample = invalid(State.MISSING, "");
        }
        notifyListener();
        handler.postDelayed(watchdog, 250);
    }

    /**
     * Unregisters every sensor for this listener and cancels the watchdog, but does not notify.
     * Counters are kept, so diagnostics still show the last session, and late events are counted
     * as inactive drops.
     */
    public void stop() {
        active = false;
        vectorUsable = false;
        handler.removeCallbacks(watchdog);
        if (manager != null) manager.unregisterListener(this);
        fallbackRegistered = vectorRegistered = false;
        sample = invalid(State.WAITING, "");
    }

    /**
     * Derives STALE on the fly when a timestamped sample fails HeadingPolicy.fresh, without
     * changing the stored sample; the watchdog is what stores and announces that change.
     */
    public Sample getSample() {
        if (sample.sampleTime > 0 &&
                !HeadingPolicy.fresh(SystemClock.elapsedRealtime(), sample.sampleTime)) {
            return invalid(State.STALE, sample.source);
        }
        return sample;
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Chooses text by session age: under 5000 ms it is always the plain waiting text, and after
     * that the text depends on whether any callback arrived at all.
     */
    public String waitingMessage() {
        if (!active) {
            return "Compass paused \u00b7 return to the app to restart readings";
        }
        long now = SystemClock.elapsedRealtime();
        if (now - started < 5000) return "Waiting for compass readings\u2026";
        if (callbacks == 0) {
            return "No compass readings received \u00b7 try Restart compass";
        }
        return "Compass events received but no usable heading yet \u00b7 see diagnostics or"
                + " try Restart compass";
    }

    /**
     * 0 is the unset value for every timestamp here, so it prints as "none" rather than as an age
     * since boot.
     */
    private String age(long now, long eventTime) {
        return eventTime == 0 ? "none" : Long.toString(now - eventTime) + " ms";
    }

    private String sensorName(Sensor sensor) {
        if (sensor == null) return "unavailable";
        return sensor.getName() + " (type " + sensor.getType() + ")";
    }

    /**
     * State and quality come from getSample and may be a derived STALE, while the sample age is
     * read from the stored sample.
     */
    public String diagnostics() {
        long now = SystemClock.elapsedRealtime();
        Sample current = getSample();
        return "State: " + current.state
                + " \u00b7 source: " + (current.source.isEmpty() ? "none yet" : current.source)
                + "\nPublished heading quality: " + current.quality
                + (current.state == State.WAITING ? "\n" + waitingMessage() : "")
                + "\nActive: " + active
                + " \u00b7 starts: " + startCount
                + " \u00b7 session: " + (started == 0 ? "none" :
                ((now - started) / 1000) + " s")
                + "\nAvailable R/A/M: " + (vector != null) + "/"
                + (accelerometer != null) + "/" + (magnetometer != null)
                + "\nRegistered vector/fallback: " + vectorRegistered + "/"
                + fallbackRegistered
                + "\nCallbacks R/A/M: " + vectorCallbacks + "/" + accelerationCallbacks + "/"
                + magneticCallbacks + " \u00b7 total: " + callbacks
                + "\nRejected pre-start/future/stale: " + preStartDrops + "/" + futureDrops
                + "/" + staleDrops
                + "\nRejected duplicate/invalid/inactive: " + duplicateDrops + "/"
                + invalidDrops + "/" + inactiveDrops
                + "\nArrival age: " + age(now, lastArrival)
                + " \u00b7 event age: " + age(now, lastEventTime)
                + "\nRaw accuracy R/A/M: " + rawVectorQuality + "/" + rawAccelerationQuality
                + "/" + rawMagneticQuality + " (-1=not received)"
                + "\nTimestamp-accepted ages R/A/M: " + age(now, vectorTime) + "/"
                + age(now, accelerationTime) + "/" + age(now, magneticTime)
                + "\nSample age: " + age(now, sample.sampleTime)
                + " \u00b7 vector usable=" + useVector(now)
                + "\nRotation: " + sensorName(vector) + " \u00b7 " + vectorRegistration
                + "\nAcceleration: " + sensorName(accelerometer)
                + " \u00b7 " + accelerationRegistration
                + "\nMagnetic: " + sensorName(magnetometer)
                + " \u00b7 " + magneticRegistration
                + "\nFallback attempted: " + fallbackAttempted;
    }

    /**
     * Matches by identity against the three cached sensors; any other sensor is ignored.
     */
    private void recordRegistration(Sensor sensor, String status) {
        if (sensor == vector) vectorRegistration = status;
        else if (sensor == accelerometer) accelerationRegistration = status;
        else if (sensor == magnetometer) magneticRegistration = status;
    }

    /**
     * A RuntimeException from registration is caught and recorded, so start degrades to the
     * fallback or MISSING instead of throwing.
     */
    private boolean register(Sensor sensor) {
        if (manager == null || sensor == null) return false;
        try {
            boolean ok = manager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_GAME, handler);
            recordRegistration(sensor,
                    ok ? "registered" : "registration returned false");
            return ok;
        } catch (RuntimeException e) {
            recordRegistration(sensor, "registration error: "
                    + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Both sensors are needed; if only one registers, it is unregistered again, so
     * fallbackRegistered means that both are live.
     */
    private void startFallback() {
        if (fallbackAttempted) return;
        fallbackAttempted = true;
        boolean accelerometerRegistered = register(accelerometer);
        boolean magnetometerRegistered = register(magnetometer);
        fallbackRegistered = accelerometerRegistered && magnetometerRegistered;
        if (!fallbackRegistered && manager != null) {
            if (accelerometerRegistered) manager.unregisterListener(this, accelerometer);
            if (magnetometerRegistered) manager.unregisterListener(this, magnetometer);
        }
    }

    /**
     * The fallback path is skipped while this holds: the vector must be registered, its last event
     * must have published, and vectorTime must still pass HeadingPolicy.fresh.
     */
    private boolean useVector(long now) {
        return vectorRegistered && vectorUsable && HeadingPolicy.fresh(now, vectorTime);
    }

    /**
     * sampleTime 0 keeps these samples from ever being turned into STALE by getSample.
     */
    private static Sample invalid(State state, String source) {
        return new Sample(state, Double.NaN, 0, 0, false, source);
    }

    private void notifyListener() {
        if (listener != null) listener.onHeadingChanged(getSample());
    }

    /**
     * After 1500 ms without a usable vector, it calls startFallback, which does nothing after its
     * first try. When the state from getSample differs from the stored state, it stores and
     * announces the change once; the stored STALE copy has time 0, so later ticks see no further
     * change.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            long now = SystemClock.elapsedRealtime();
            if (!useVector(now) && now - started > 1500) startFallback();
            Sample current = getSample();
            if (current.state != sample.state) {
                sample = current;
                notifyListener();
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Every call counts an invalid drop, even when the sample is kept. A rotation rejection
     * carries vectorTime; a fallback rejection carries the older time of the pair, which is 0 in
     * the WAITING case, so that rejection never goes STALE.
     */
    private void reject(State state, String source) {
        ++invalidDrops;
        // An unreliable rotation reading does not replace a fresh magnetic heading.
        if (state == State.UNRELIABLE
                && "Rotation sensor".equals(source)
                && sample.state == State.READY
                && "Magnetic sensor".equals(sample.source)
                && HeadingPolicy.fresh(SystemClock.elapsedRealtime(), sample.sampleTime)) {
            return;
        }
        long rejectedTime = "Rotation sensor".equals(source) ? vectorTime
                : Math.min(accelerationTime, magneticTime);
        sample = new Sample(state, Double.NaN, rejectedTime, 0, false, source);
        notifyListener();
    }

    /**
     * Counters, arrival times and raw accuracy are recorded before any filtering, so diagnostics
     * reflect every delivered event. event.timestamp is in nanoseconds and is divided into ms to
     * compare with elapsedRealtime. Filters then run in order: inactive, pre-start, future and not
     * fresh.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.elapsedRealtime();
        long eventTime = event.timestamp / 1000000;
        ++callbacks;
        lastArrival = now;
        lastEventTime = eventTime;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            ++vectorCallbacks;
            rawVectorQuality = event.accuracy;
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            ++accelerationCallbacks;
            rawAccelerationQuality = event.accuracy;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            ++magneticCallbacks;
            rawMagneticQuality = event.accuracy;
        }
        if (!active) {
            ++inactiveDrops;
            return;
        }
        if (eventTime < started) {
            ++preStartDrops;
            return;
        }
        if (eventTime > now) {
            ++futureDrops;
            return;
        }
        if (!HeadingPolicy.fresh(now, eventTime)) {
            ++staleDrops;
            return;
        }

        // vectorUsable is cleared first, so any rejection below leaves useVector false until a
        // publish succeeds, and fallback events can publish meanwhile.
        if (type == Sensor.TYPE_ROTATION_VECTOR && vectorRegistered) {
            if (eventTime <= vectorTime) {
                ++duplicateDrops;
                return;
            }
            vectorUsable = false;
            vectorTime = eventTime;
            vectorQuality = event.accuracy;
            if (event.values.length < 3) {
                reject(State.UNRELIABLE, "Rotation sensor");
                return;
            }
            for (float value : event.values) {
                if (!Float.isFinite(value)) {
                    reject(State.UNRELIABLE, "Rotation sensor");
                    return;
                }
            }
            // The quaternion must have near-unit length. With only three values the fourth is
            // derived, so only the upper bound applies. For example, values 0.6, 0, 0, 0.8 give
            // 0.36 + 0.64 = 1.0, which passes.
            double norm = (double) event.values[0] * event.values[0]
                    + (double) event.values[1] * event.values[1]
                    + (double) event.values[2] * event.values[2];
            if (event.values.length >= 4) norm += (double) event.values[3] * event.values[3];
            if (norm > 1.05 || (event.values.length >= 4 && norm < .95)) {
                reject(State.UNRELIABLE, "Rotation sensor");
                return;
            }
            // values[4] is the estimated heading error in radians, when reported
            if (vectorQuality < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                    || (event.values.length >= 5 && event.values[4] >= 0
                    && event.values[4] > Math.toRadians(25.0))) {
                reject(State.UNRELIABLE, "Rotation sensor");
                return;
            }
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            publishMatrix(eventTime, vectorQuality, "Rotation sensor");
            return;
        }
        // Fallback events are handled only when both sensors are registered; any other sensor type
        // is ignored.
        if (!fallbackRegistered
                || (type != Sensor.TYPE_ACCELEROMETER
                && type != Sensor.TYPE_MAGNETIC_FIELD)) {
            return;
        }

        // Counted as invalid without publishing, because there are too few axes to copy.
        if (event.values.length < 3) {
            ++invalidDrops;
            return;
        }
        if (type == Sensor.TYPE_ACCELEROMETER) {
            if (eventTime <= accelerationTime) {
                ++duplicateDrops;
                return;
            }
            System.arraycopy(event.values, 0, acceleration, 0, 3);
            accelerationTime = eventTime;
            accelerationQuality = event.accuracy;
        } else {
            if (eventTime <= magneticTime) {
                ++duplicateDrops;
                return;
            }
            System.arraycopy(event.values, 0, magnetic, 0, 3);
            magneticTime = eventTime;
            magneticQuality = event.accuracy;
        }
        // While the rotation vector is usable, fallback readings are stored but not published, so
        // they are current if the vector later fails.
        if (useVector(now)) return;
        // A pair that fails HeadingPolicy.paired gives WAITING when either sensor has never
        // reported (time 0) and STALE otherwise.
        if (!HeadingPolicy.paired(now, accelerationTime, magneticTime)) {
            reject(accelerationTime == 0 || magneticTime == 0
                    ? State.WAITING : State.STALE, "Magnetic sensor");
            return;
        }
        // getRotationMatrix returns false when it cannot form a matrix, for example near free
        // fall; inclination is not needed, so that slot is null.
        if (magneticQuality < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                || accelerationQuality < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                || !HeadingPolicy.magnetic(magnetic)
                || !HeadingPolicy.gravity(acceleration)
                || !SensorManager.getRotationMatrix(matrix, null, acceleration, magnetic)) {
            reject(State.UNRELIABLE, "Magnetic sensor");
            return;
        }
        // Uses the older time and the weaker quality of the pair. For example, acceleration at
        // 1000 ms with quality 2 and magnetic at 980 ms with quality 3 give time 980 and quality
        // 2.
        publishMatrix(Math.min(accelerationTime, magneticTime),
                Math.min(accelerationQuality, magneticQuality), "Magnetic sensor");
    }

    /**
     * Remaps axes to the current display rotation so the heading follows the screen's top edge;
     * with ROTATION_90, the screen's x axis becomes device Y and its y axis becomes device minus
     * X.
     */
    private void publishMatrix(long sampleTime, int quality, String source) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        switch (rotation) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        if (!SensorManager.remapCoordinateSystem(matrix, x, y, remapped)) {
            reject(State.UNRELIABLE, source);
            return;
        }
        for (float value : remapped) {
            if (!Float.isFinite(value)) {
                reject(State.UNRELIABLE, source);
                return;
            }
        }
        // remapped[8] is the vertical component of the screen normal; HeadingPolicy.flat decides
        // whether it is level enough.
        if (!HeadingPolicy.flat(remapped[8])) {
            reject(State.TILTED, source);
            return;
        }

        // orientation[0] is the azimuth in radians, from -pi to pi, converted to degrees and
        // normalized by HeadingPolicy.
        SensorManager.getOrientation(remapped, orientation);
        double heading = HeadingPolicy.normalize(Math.toDegrees(orientation[0]));
        if (!Double.isFinite(heading)) {
            reject(State.UNRELIABLE, source);
            return;
        }
        // Smoothing applies only between READY samples from the same source and rotation whose
        // times are fresh relative to each other. A repeated timestamp returns without notifying,
        // and the time gap is passed to smooth.
        if (sample.state == State.READY
                && source.equals(sample.source)
                && rotation == previousRotation
                && HeadingPolicy.fresh(sampleTime, sample.sampleTime)) {
            if (sampleTime == sample.sampleTime) return;
            heading = HeadingPolicy.smooth(sample.heading, heading, sampleTime - sample.sampleTime);
        }
        // Reached only on a successful publish, so a rejection never changes the stored rotation.
        previousRotation = rotation;
        if ("Rotation sensor".equals(source)) {
            vectorUsable = true;
        }
        sample = new Sample(State.READY, heading, sampleTime, quality, true, source);
        notifyListener();
    }

    /**
     * selectedSource is computed before the quality fields change. Only a drop below MEDIUM on the
     * source in use publishes UNRELIABLE; an improvement waits for the next sensor event. A
     * rotation drop also clears vectorUsable, which lets fallback events publish.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!active) return;
        int type = sensor.getType();
        boolean selectedSource = useVector(SystemClock.elapsedRealtime())
                ? type == Sensor.TYPE_ROTATION_VECTOR
                : type == Sensor.TYPE_MAGNETIC_FIELD || type == Sensor.TYPE_ACCELEROMETER;
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            vectorQuality = accuracy;
            if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) vectorUsable = false;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticQuality = accuracy;
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            accelerationQuality = accuracy;
        }
        if (selectedSource && accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            reject(State.UNRELIABLE,
                    type == Sensor.TYPE_ROTATION_VECTOR
                            ? "Rotation sensor" : "Magnetic sensor");
        }
    }
}
