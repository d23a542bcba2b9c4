package com.fendabex.monsterpark;

/**
 * Decides whether a candidate location fix should replace the current one, based on
 * freshness, timestamps and reported accuracy.
 */
public final class LocationArbitration {
  public static final long MAX_FIX_AGE_MS = 15000;

  // How long a much more precise recent fix is kept against a far less precise candidate.
  public static final long PRECISE_HOLD_MS = 5000;

  private LocationArbitration() { }

  /**
   * The candidate must be valid and fresh. An invalid or stale existing fix is always replaced. An
   * older candidate loses, and at equal times only a strictly smaller accuracy wins.
   */
  public static boolean shouldAccept(
      long currentTime,
      long existingTime,
      float existingAccuracy,
      long candidateTime,
      float candidateAccuracy) {
    // Invalid or stale candidates are never accepted.
    if (!validAccuracy(candidateAccuracy)
        || !FixPolicy.fresh(currentTime, candidateTime, MAX_FIX_AGE_MS)) {
      return false;
    }
    if (!validAccuracy(existingAccuracy)
        || !FixPolicy.fresh(currentTime, existingTime, MAX_FIX_AGE_MS)) {
      return true;
    }
    if (candidateTime < existingTime) return false;
    if (candidateTime == existingTime) return candidateAccuracy < existingAccuracy;

    // Do not let a very large observed error replace a much tighter recent fix;
    // smaller newer estimates still update the marker.
    if (candidateAccuracy > existingAccuracy * 2.0
        && candidateAccuracy - existingAccuracy > 10f
        && currentTime - existingTime < PRECISE_HOLD_MS) {
      return false;
    }
    return true;
  }

  private static boolean validAccuracy(float accuracy) {
    return Float.isFinite(accuracy) && accuracy > 0f;
  }
}
