/*
 * Tests the platform-free decision and math helpers: which fixes are valid, saveable, fresh and
 * good enough for the arrow, which of two fixes to keep, when the arrival spin starts and stops,
 * distance, bearing and angle arithmetic, display texts, and heading pairing, checks and
 * smoothing. Times are milliseconds around NOW, and most cases sit on a boundary, so one step past
 * it flips the result.
 */
package com.fendabex.monsterpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The platform-free rules that the jobs rest on. */
public class RulesTest {
    private static final long NOW = 100_000L;

    @Test public void fixPolicyValidSaveableFreshAndArrowAllowed() {
        // Latitude and longitude may reach ±90 and ±180 exactly; NaN and an accuracy of 0 are
        // invalid.
        assertTrue(FixPolicy.valid(90, -180, 0.1f));
        assertFalse(FixPolicy.valid(90.0001, 0, 5f));
        assertFalse(FixPolicy.valid(0, 180.0001, 5f));
        assertFalse(FixPolicy.valid(Double.NaN, 0, 5f));
        assertFalse(FixPolicy.valid(0, 0, 0f));

        // Saveable needs the fix at most 10,000 ms old and no older than the third time; a fix 2 s
        // old against 1 s fails.
        assertTrue(FixPolicy.saveable(NOW, NOW - 10_000, NOW - 10_000, 30f));
        assertFalse(FixPolicy.saveable(NOW, NOW - 10_001, 0, 30f));
        assertFalse(FixPolicy.saveable(NOW, NOW - 2_000, NOW - 1_000, 30f));
        assertFalse(FixPolicy.saveable(NOW, NOW, 0, Float.NaN));

        // An age equal to the limit passes, but a time of 0 and any future time are refused.
        assertTrue(FixPolicy.fresh(NOW, NOW - 15_000, 15_000));
        assertFalse(FixPolicy.fresh(NOW, 0, NOW));
        assertFalse(FixPolicy.fresh(NOW, NOW + 1, 15_000));

        // The arrow needs accuracy up to 50 m, a heading time at most 2,000 ms old, a fifth
        // argument of at least 2 and the flag set.
        assertTrue(FixPolicy.arrowAllowed(NOW, NOW - 15_000, 50f, NOW - 2_000, 2, true));
        assertFalse(FixPolicy.arrowAllowed(NOW, NOW, 50.1f, NOW, 3, true));
        assertFalse(FixPolicy.arrowAllowed(NOW, NOW, Float.NaN, NOW, 3, true));
        assertFalse(FixPolicy.arrowAllowed(NOW, NOW, 5f, NOW - 2_001, 3, true));
        assertFalse(FixPolicy.arrowAllowed(NOW, NOW, 5f, NOW, 1, true));
        assertFalse(FixPolicy.arrowAllowed(NOW, NOW, 5f, NOW, 3, false));
    }

    @Test public void arbitrationRefusesBadCandidatesAndReplacesBadExistingFixes() {
        // A candidate with accuracy 0 is refused, as is one over 15,000 ms old even when the held
        // fix has time 0.
        assertFalse(LocationArbitration.shouldAccept(NOW, NOW, 5f, NOW, 0f));
        assertFalse(LocationArbitration.shouldAccept(NOW, 0, 0f, NOW - 15_001, 5f));
        // A held fix with time 0, or over 15 s old, gives way to any acceptable candidate, however
        // loose.
        assertTrue(LocationArbitration.shouldAccept(NOW, 0, 0f, NOW - 15_000, 500f));
        assertTrue(LocationArbitration.shouldAccept(NOW, NOW - 15_001, 3f, NOW - 1, 500f));
    }

    @Test public void arbitrationComparesTimesThenHoldsAPreciseFixFiveSeconds() {
        // An older candidate loses; at equal times only a strictly more precise one wins.
        assertFalse(LocationArbitration.shouldAccept(NOW, NOW - 1_000, 20f, NOW - 1_001, 3f));
        assertTrue(LocationArbitration.shouldAccept(NOW, NOW - 1_000, 20f, NOW - 1_000, 19f));
        assertFalse(LocationArbitration.shouldAccept(NOW, NOW - 1_000, 20f, NOW - 1_000, 20f));
        // A far looser newer fix waits out the hold; a looser one within 10 m, or after 5 s, wins.
        assertFalse(LocationArbitration.shouldAccept(NOW, NOW - 4_999, 5f, NOW, 15.1f));
        assertTrue(LocationArbitration.shouldAccept(NOW, NOW - 4_999, 5f, NOW, 15f));
        assertTrue(LocationArbitration.shouldAccept(NOW, NOW - 5_000, 5f, NOW, 300f));
    }

    @Test public void arrivalStartsWithinEnterAndKeepsSpinningUntilExit() {
        // Starting needs a distance up to 6.096 m, while an existing spin goes on up to 9.144 m; 7
        // m starts nothing and 9.2 m ends the spin.
        assertTrue(ArrivalPolicy.shouldSpin(false, true, NOW, NOW, 6.096, 3f, 3f));
        assertFalse(ArrivalPolicy.shouldSpin(false, true, NOW, NOW, 7, 3f, 3f));
        assertTrue(ArrivalPolicy.shouldSpin(true, true, NOW, NOW, 9.144, 3f, 3f));
        assertFalse(ArrivalPolicy.shouldSpin(true, true, NOW, NOW, 9.2, 3f, 3f));
    }

    @Test public void arrivalNeedsAParkedSpotAFreshFixAndBothAccuraciesWithinEnter() {
        // The fix may be up to 15,000 ms old and each accuracy up to 6.096 m; with no parked spot
        // or a NaN distance there is no spin.
        assertTrue(ArrivalPolicy.shouldSpin(false, true, NOW, NOW - 15_000, 1, 6.096f, 6.096f));
        assertFalse(ArrivalPolicy.shouldSpin(true, false, NOW, NOW, 1, 3f, 3f));
        assertFalse(ArrivalPolicy.shouldSpin(true, true, NOW, NOW - 15_001, 1, 3f, 3f));
        assertFalse(ArrivalPolicy.shouldSpin(true, true, NOW, NOW, 1, 6.1f, 3f));
        assertFalse(ArrivalPolicy.shouldSpin(true, true, NOW, NOW, 1, 3f, 6.1f));
        assertFalse(ArrivalPolicy.shouldSpin(true, true, NOW, NOW, Double.NaN, 3f, 3f));
    }

    @Test public void navMathDistanceBearingAndDeltaAcrossTheSeam() {
        // One degree of latitude equals METRES_PER_DEGREE, about 111,195 m, and the distance is
        // the same in both directions.
        assertEquals(Phone.METRES_PER_DEGREE, NavMath.distance(10, 20, 11, 20), 1e-6);
        assertEquals(NavMath.distance(40, -74, 51.5, 0), NavMath.distance(51.5, 0, 40, -74), 1e-6);
        assertEquals(5_570_000, NavMath.distance(40.7, -74, 51.5, -0.13), 10_000);
        assertEquals(90, NavMath.bearing(0, 0, 0, 1), 1e-9);
        assertEquals(270, NavMath.bearing(0, 1, 0, 0), 1e-9);
        assertEquals(180, NavMath.bearing(1, 5, 0, 5), 1e-9);
        // delta is the signed shortest turn from the first angle to the second: 350 to 10 is +20,
        // and a half turn comes out as -180.
        assertEquals(20, NavMath.delta(350, 10), 1e-9);
        assertEquals(-20, NavMath.delta(10, 350), 1e-9);
        assertEquals(-180, NavMath.delta(0, 180), 1e-9);
    }

    @Test public void navMathTexts() {
        // Eight 45-degree sectors centred on the points: -22 still reads N, 23 already NE.
        assertEquals("N", NavMath.cardinal(350));
        assertEquals("N", NavMath.cardinal(-22));
        assertEquals("NE", NavMath.cardinal(23));
        assertEquals("W", NavMath.cardinal(270));
        // Feet rounded to tens (100 m is 328.1 ft, shown as 330) up to about a mile, then miles to
        // one decimal (20,000 m is 12.43, shown as 12.4).
        assertEquals("~330 ft", NavMath.distanceText(100));
        assertEquals("~5,250 ft", NavMath.distanceText(1_600));
        assertEquals("~1.0 mi", NavMath.distanceText(1_609.35));
        assertEquals("~12.4 mi", NavMath.distanceText(20_000));
        // Accuracy rounds up to whole feet: 1.1 m is 3.6 ft, shown as ±4; 500 m is 1,640.4 ft,
        // shown as ±1,641.
        assertEquals("±4 ft", NavMath.accuracyText(1.1));
        assertEquals("±1,641 ft", NavMath.accuracyText(500));
    }

    @Test public void headingPolicyPairsFreshReadingsAndChecksTheirSize() {
        // Pairing needs both readings within 1,500 ms of now and no more than 250 ms apart.
        assertTrue(HeadingPolicy.paired(NOW, NOW - 1_500, NOW - 1_250));
        assertFalse(HeadingPolicy.paired(NOW, NOW, NOW - 251));
        assertFalse(HeadingPolicy.paired(NOW, NOW - 1_501, NOW - 1_400));
        // Fields of 20 and 75 pass and 19 fails; an array of two values is refused.
        assertTrue(HeadingPolicy.magnetic(new float[] {0, 20, 0}));
        assertTrue(HeadingPolicy.magnetic(new float[] {0, 0, -75}));
        assertFalse(HeadingPolicy.magnetic(new float[] {19, 0, 0}));
        assertFalse(HeadingPolicy.magnetic(new float[] {40, 30}));
        // Gravity must be near 9.81: 7.7 and 12 both fail.
        assertTrue(HeadingPolicy.gravity(new float[] {0, 0, 9.81f}));
        assertFalse(HeadingPolicy.gravity(new float[] {0, 0, 7.7f}));
        assertFalse(HeadingPolicy.gravity(new float[] {12, 0, 0}));
        // flat needs a value strictly over 0.5; NaN fails.
        assertTrue(HeadingPolicy.flat(.51f));
        assertFalse(HeadingPolicy.flat(.5f));
        assertFalse(HeadingPolicy.flat(Float.NaN));
    }

    @Test public void headingPolicySmoothsTheShortWayAcrossTheSeam() {
        // alpha = 1 - e^-1 ≈ 0.632 weights a 180 ms step, so 350 toward 10 moves 20 × 0.632 ≈ 12.6
        // the short way, to about 2.6.
        double alpha = 1 - Math.exp(-1);
        assertEquals(NavMath.norm(350 + 20 * alpha), HeadingPolicy.smooth(350, 10, 180), 1e-9);
        assertEquals(NavMath.norm(10 - 20 * alpha), HeadingPolicy.smooth(10, 350, 180), 1e-9);
        // Steps are clamped: 60,000 ms gives the same result as 1,000 ms, and -5 ms the same as 1
        // ms.
        assertEquals(HeadingPolicy.smooth(0, 90, 1_000), HeadingPolicy.smooth(0, 90, 60_000), 1e-12);
        assertEquals(HeadingPolicy.smooth(0, 90, 1), HeadingPolicy.smooth(0, 90, -5), 1e-12);
        // normalize maps any angle into 0 up to 360: -30 becomes 330 and 720 becomes 0.
        assertEquals(330, HeadingPolicy.normalize(-30), 1e-9);
        assertEquals(0, HeadingPolicy.normalize(720), 1e-9);
    }
}
