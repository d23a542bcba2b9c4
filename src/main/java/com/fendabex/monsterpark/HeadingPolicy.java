/*
 * Checks that sensor readings used for the heading are plausible and taken close together, and
 * smooths the heading over time. The gravity and magnetic readings must each be recent and within
 * 250 ms of each other. smooth and normalize keep every angle in the range 0 to 360.
 */
package com.fendabex.monsterpark;

public final class HeadingPolicy {
    public static final long MAX_AGE_MS = 1_500L;

    private HeadingPolicy() { }

    /**
     * Both readings must be at most 1.5 s old and taken within 250 ms of each other.
     */
    public static boolean paired(long now, long gravityAt, long magneticAt) {
        return fresh(now, gravityAt) && fresh(now, magneticAt)
                && Math.abs(gravityAt - magneticAt) <= 250L;
    }

    public static boolean magnetic(float[] vector) {
        double magnitude = norm(vector);
        // Real Earth fields vary by location. 20-75 uT rejects zero/clipped data
        // without hard-coding one regional field strength.
        return magnitude >= 20d && magnitude <= 75d;
    }

    public static boolean gravity(float[] vector) {
        double magnitude = norm(vector);
        // Accepts a magnitude near standard gravity, about 9.81 m/s².
        return magnitude >= 7.8d && magnitude <= 11.8d;
    }

    public static double norm(float[] v) {
        // A null or short vector gives NaN, and every range comparison on NaN is false, so
        // magnetic and gravity both reject it.
        return v == null || v.length < 3 ? Double.NaN
                : Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]
                + (double) v[2] * v[2]);
    }

    /** Requires a finite z gravity component above 0.5. */
    public static boolean flat(float gravityZ) {
        return Float.isFinite(gravityZ) && gravityZ > .5f;
    }

    public static double smooth(double current, double target, long elapsedMs) {
        // This gives the shortest signed difference, in the range -180 to 180. From 350 to 10 it
        // is +20, passing through north.
        double diff = ((target - current + 180d) % 360d + 360d) % 360d - 180d;
        // The time step is held between 1 and 1000 ms.
        long dt = Math.max(1L, Math.min(elapsedMs, 1_000L));
        // A step of 180 ms gives alpha ≈ 0.632, so 350 + 12.6 = 362.6, which normalizes to 2.6.
        double alpha = 1d - Math.exp(-dt / 180d);
        return normalize(current + diff * alpha);
    }

    public static boolean fresh(long now, long observedAt) {
        return observedAt > 0L && now >= observedAt && now - observedAt <= MAX_AGE_MS;
    }

    public static double normalize(double value) {
        // Java's % keeps the sign, so the extra +360 is needed: -30 becomes 330.
        return (value % 360d + 360d) % 360d;
    }
}
