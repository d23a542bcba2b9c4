/*
 * Angle, great-circle and imperial-unit helpers with no Android dependencies: norm, delta and
 * smooth wrap degrees, distance and bearing take degree coordinates, and the text helpers always
 * format with Locale.US.
 */
package com.fendabex.monsterpark;

import java.util.Locale;

/** Platform-free math used by the navigator. */
public final class NavMath {
  private NavMath() { }

  /**
   * Java's % keeps the sign, so adding 360 and taking % again maps -90 to 270 and 725 to 5.
   */
  public static double norm(double degrees) {
    return ((degrees % 360) + 360) % 360;
  }

  public static double delta(double from, double to) {
    // Gives the shortest signed turn in [-180, 180): from 350 to 10, norm is 20, then (20+540)%360
    // = 200, and 200-180 = 20.
    return ((norm(to - from) + 540) % 360) - 180;
  }

  /** Preserves directional continuity near the 359° -> 0° seam. */
  public static double smooth(double from, double to, double fraction) {
    // Halfway from 350 to 10 gives 0, not 180.
    return norm(from + fraction * delta(from, to));
  }

  /** Haversine distance in meters. Inputs are in degrees. */
  public static double distance(double latitude1, double longitude1,
                                double latitude2, double longitude2) {
    final double earthRadiusMeters = 6371.0 * 1000;
    double phi1 = Math.toRadians(latitude1);
    double phi2 = Math.toRadians(latitude2);
    double deltaPhi = phi2 - phi1;
    double deltaLambda = Math.toRadians(longitude2 - longitude1);
    double half = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
        + Math.cos(phi1) * Math.cos(phi2)
        * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
    // The clamps keep rounding error from pushing half outside [0, 1] before the square roots.
    return earthRadiusMeters * 2
        * Math.atan2(Math.sqrt(Math.min(1.0, half)), Math.sqrt(Math.max(0.0, 1.0 - half)));
  }

  /** Initial great-circle bearing from the first point toward the second. */
  public static double bearing(double latitude1, double longitude1,
                               double latitude2, double longitude2) {
    double phi1 = Math.toRadians(latitude1);
    double phi2 = Math.toRadians(latitude2);
    double deltaLambda = Math.toRadians(longitude2 - longitude1);
    double y = Math.sin(deltaLambda) * Math.cos(phi2);
    double x = Math.cos(phi1) * Math.sin(phi2)
        - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
    return norm(Math.toDegrees(Math.atan2(y, x)));
  }

  public static String cardinal(double degrees) {
    String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    // Rounds to the nearest 45 degree sector; 350/45 = 7.78 rounds to 8, and %8 maps it back to N.
    return names[((int) Math.round(norm(degrees) / 45)) % 8];
  }

  public static String distanceText(double meters) {
    double feet = meters * 3.280839895;
    if (feet < 5280) {
      // Below one mile (5280 ft), the value is rounded to 10 ft: 100 m is 328.08 ft, shown as ~330
      // ft.
      long roundedFeet = Math.round(feet / 10) * 10;
      return String.format(Locale.US, "~%,.0f ft", (double) roundedFeet);
    }
    return String.format(Locale.US, "~%.1f mi", feet / 5280);
  }

  public static String accuracyText(double meters) {
    // Ceiling so the accuracy is never understated: 3 m is 9.84 ft, shown as ±10 ft.
    return String.format(Locale.US, "\u00b1%,.0f ft",
        Math.ceil(meters * 3.280839895));
  }
}
