/*
 * Decides whether the arrival spinner should run, from the parked state, how old the fix is, the
 * distance and both accuracies. It uses two distance limits so that the spinner does not flicker
 * on and off near the edge.
 */
package com.fendabex.monsterpark;

public final class ArrivalPolicy {
    public static final long MAX_AGE_MS = 15_000L;
    public static final double ENTER_METRES = 6.096;
    public static final double EXIT_METRES = 9.144;

    private ArrivalPolicy() {
    }

    public static boolean shouldSpin(boolean alreadySpinning, boolean parked,
                                     long now, long fixTime, double distance,
                                     float accuracy, float savedAccuracy) {
        // Accuracy limits are compared in float precision.
        if (!parked || !FixPolicy.fresh(now, fixTime, MAX_AGE_MS)
                || !Double.isFinite(distance) || distance < 0
                || !Float.isFinite(accuracy) || accuracy <= 0
                || !Float.isFinite(savedAccuracy) || savedAccuracy <= 0
                || accuracy > (float) ENTER_METRES || savedAccuracy > (float) ENTER_METRES) return false;
        // The exit limit is looser than the entry limit. At 8 m the spinner does not start, but it
        // keeps running if it is already spinning, until the distance goes past 9.144.
        return distance <= (alreadySpinning ? EXIT_METRES : ENTER_METRES);
    }
}
