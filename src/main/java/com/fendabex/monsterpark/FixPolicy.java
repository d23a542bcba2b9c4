/*
 * Static checks on location fixes: whether coordinates are in range, whether a fix may be saved,
 * whether the arrow may show, and whether the user is near the spot. Every time check goes through
 * fresh.
 */
package com.fendabex.monsterpark;

public final class FixPolicy {
    private FixPolicy() {
    }

    public static boolean valid(double latitude, double longitude, float accuracy) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && Float.isFinite(accuracy) && accuracy > 0;
    }

    /** A saved fix must be recent and no older than the newest accepted fix. */
    public static boolean saveable(long now, long fixTime, long newestAccepted, float accuracy) {
        // A fix older than the newest accepted one is refused even if it is less than 10 seconds
        // old.
        return fixTime >= newestAccepted && fresh(now, fixTime, 10_000L)
                && Float.isFinite(accuracy) && accuracy > 0;
    }

    public static boolean arrowAllowed(long now, long fixTime, float accuracy,
                                       long headingTime, int headingQuality, boolean flat) {
        // Needs a fix with accuracy up to 50 m, a heading at most 2 seconds old, heading quality
        // of at least 2, and the phone lying flat.
        return fresh(now, fixTime, LocationArbitration.MAX_FIX_AGE_MS)
                && accuracy > 0 && accuracy <= 50
                && fresh(now, headingTime, 2_000L) && headingQuality >= 2 && flat;
    }

    /**
     * The radius is the sum of both accuracies but never less than 10 m. Accuracies of 4 and 3
     * give 10, while 12 and 9 give 21. Either accuracy above 25 m fails.
     */
    public static boolean near(double distance, float accuracy, float savedAccuracy) {
        return Double.isFinite(distance) && distance >= 0 && Float.isFinite(accuracy)
                && Float.isFinite(savedAccuracy) && accuracy > 0 && savedAccuracy > 0
                && accuracy <= 25 && savedAccuracy <= 25
                && distance <= Math.max(10, accuracy + savedAccuracy);
    }

    /**
     * A time of 0 or less counts as missing, and a time in the future is rejected.
     */
    public static boolean fresh(long now, long observedAt, long maxAge) {
        return observedAt > 0 && now >= observedAt && now - observedAt <= maxAge;
    }
}
