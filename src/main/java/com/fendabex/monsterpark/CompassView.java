/*
 * Draws an antique compass whose card turns to true north and whose needle points at the target or
 * spins on arrival. Callers set state through setUnavailable, setHeading, setDirection and
 * setArrival, and each of these updates the accessibility description and requests a redraw.
 * setDirection calls setHeading first, and setHeading clears destinationAvailable, so a new
 * heading without a direction always leaves the needle inactive. The arrival spin reposts one
 * Runnable each frame only while canAnimate holds. That condition tracks window attachment, window
 * visibility, the foreground flag and the system animator setting.
 */
package com.fendabex.monsterpark;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;
import java.util.Random;

/** A custom engraved antique compass with dual true-north and target indicators. */
public final class CompassView extends View {
    /**
     * One Paint is shared by every draw step, and fill and stroke reset it before each use. Every
     * step that sets a shader or bitmap filtering must clear it afterwards.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This rectangle is in dial units after the translate and scale in onDraw, and the housing
     * bitmap is stretched to fill it.
     */
    private final RectF housingBounds = new RectF(-135f, -147.96f, 135.864f, 122.90401f);
    private final Typeface serif = Typeface.create("serif", Typeface.NORMAL);
    private final Typeface boldSerif = Typeface.create("serif", Typeface.BOLD);
    private final Bitmap housing;
    private float trueHeading;
    /**
     * Degrees clockwise from the top of the phone. It is only used while destinationAvailable is
     * true.
     */
    private float needleAngle;
    private boolean headingAvailable;
    private boolean destinationAvailable;
    private boolean arrival;
    /**
     * The uptime at which arrival was switched on. It is the phase origin of the spin.
     */
    private long arrivalStarted;
    /**
     * Stops arrivalFrame from being posted twice. It is cleared when the frame runs or when it is
     * cancelled.
     */
    private boolean animationScheduled;
    private boolean attached;
    /**
     * Both flags start true, so an attached view can animate before any visibility or foreground
     * callback arrives.
     */
    private boolean windowVisible = true;
    private boolean foreground = true;

    private static final float HOUSING_SCALE = 0.216f;
    /** Scale of the card and needle inside the housing bitmap. */
    private static final float LIVE_DIAL_SCALE = 0.79f;
    /**
     * Ink colour for the card's ticks, numbers and point names.
     */
    private static final int INK = 0xFF352F23;
    // The last stop repeats the first to close the sweep's seam.
    private static final int[] BRASS = {
            0xFF42301B, 0xFFB18C4B, 0xFFF8E0A0, 0xFF80602F,
            0xFF32271C, 0xFFCDA65F, 0xFFF7D994, 0xFF71502A, 0xFF42301B};

    /**
     * The needle makes one full turn every 500 ms while spinning.
     */
    private static final long REVOLUTION_MS = 500L;

    /**
     * Holds 600 grain dots, each stored as three floats: x, y and radius.
     */
    private final float[] grain = new float[600 * 3];

    /**
     * Clears the flag before checking, so scheduleArrivalFrame can post again. The loop ends as
     * soon as canAnimate turns false.
     */
    private final Runnable arrivalFrame = new Runnable() {
        @Override
        public void run() {
            animationScheduled = false;
            if (!canAnimate()) return;
            invalidate();
            scheduleArrivalFrame();
        }
    };

    public CompassView(Context c) {
        super(c);
        BitmapFactory.Options housingOptions = new BitmapFactory.Options();
        // Decodes at the resource's own pixel size, with no density scaling, because drawing
        // stretches the bitmap to housingBounds anyway. If decoding yields null, onDraw draws the
        // housing by hand.
        housingOptions.inScaled = false;
        housing = BitmapFactory.decodeResource(c.getResources(), R.drawable.compass_housing,
                housingOptions);
        // The fixed seed gives every instance and every run the same grain pattern.
        Random rng = new Random(731);
        for (int i = 0; i < 600; i++) {
            double theta = rng.nextDouble() * Math.PI * 2d;
            // Taking the square root of a uniform value spreads the dots evenly over the disc of
            // radius 96. Without it they would crowd toward the centre.
            double radius = Math.sqrt(rng.nextDouble()) * 96d;
            grain[i * 3] = (float) (Math.cos(theta) * radius);
            grain[i * 3 + 1] = (float) (Math.sin(theta) * radius);
            // Dot radii fall between 0.15 and 0.70.
            grain[i * 3 + 2] = 0.15f + rng.nextFloat() * 0.55f;
        }
        // Starts with no heading and no destination, so the first frame shows the placeholder text
        // and the gray needle.
        setUnavailable();
    }

    /** Drive the decorative spinner only while the foreground screen is awake. */
    public void setArrival(boolean active) {
        // arrivalStarted is reset only when the value changes, so calling setArrival(true) again
        // does not restart the spin phase.
        if (arrival != active) {
            arrival = active;
            if (active) arrivalStarted = SystemClock.uptimeMillis();
        }
        // Called on every change, whether or not the value differed, so the frame loop stays in
        // step with the other conditions.
        if (canAnimate()) scheduleArrivalFrame();
        else cancelArrivalFrame();
        describeState();
        invalidate();
    }

    public void setForeground(boolean value) {
        foreground = value;
        if (canAnimate()) scheduleArrivalFrame();
        else cancelArrivalFrame();
    }

    public void stopAnimation() { setArrival(false); }

    /**
     * Returns false when the system animator duration scale is turned off. In that case the spin
     * is replaced by a fixed needle.
     */
    private boolean motionEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * All five conditions must hold. Any hook that changes one of them reschedules or cancels the
     * frame.
     */
    private boolean canAnimate() {
        return arrival && attached && windowVisible && foreground && motionEnabled();
    }

    private void scheduleArrivalFrame() {
        if (animationScheduled || !canAnimate()) return;
        animationScheduled = true;
        postOnAnimation(arrivalFrame);
    }

    /**
     * Removes a pending frame and clears the flag, so a later schedule can post again.
     */
    private void cancelArrivalFrame() {
        removeCallbacks(arrivalFrame);
        animationScheduled = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleArrivalFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared before cancelling, so no frame scheduled afterwards can be posted
        // while the view is detached.
        attached = false;
        cancelArrivalFrame();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both count as not visible and stop the spin.
        windowVisible = visibility == VISIBLE;
        if (canAnimate()) scheduleArrivalFrame();
        else cancelArrivalFrame();
    }

    /**
     * During arrival the angle comes from elapsed time. For example, 125 ms after the start gives
     * 125 × 360 / 500 = 90°. With motion disabled, or with no destination, the needle rests at
     * 90°.
     */
    private float displayedNeedleAngle() {
        if (arrival) {
            if (!motionEnabled()) return 90f;
            long elapsed = (SystemClock.uptimeMillis() - arrivalStarted) % REVOLUTION_MS;
            return elapsed * 360f / REVOLUTION_MS;
        }
        return destinationAvailable ? needleAngle : 90f;
    }

    /**
     * The order of priority is arrival, then a known destination, then heading only.
     */
    private void describeState() {
        if (arrival) {
            setContentDescription(
                    "Near your saved parking spot. The needle is an arrival indicator, not a direction.");
        } else if (destinationAvailable) {
            // Locale.US keeps the number format fixed, and %.0f rounds, so 47.6 is read as "48".
            setContentDescription(String.format(Locale.US,
                    "Dark-blue compass needle points toward your saved parking spot, %.0f " +
                            "degrees clockwise from the top of the phone. The separate compass " +
                            "card points to true north.", needleAngle));
        } else {
            setContentDescription(headingAvailable
                    ? "Compass card points to true north. Gray needle is inactive and does " +
                    "not indicate a parking direction."
                    : "No heading data. Gray needle is inactive and does not indicate any " +
                    "direction.");
        }
    }

    /** Clear both the card and direction when a required sensor disappears. */
    public void setUnavailable() {
        headingAvailable = false;
        destinationAvailable = false;
        describeState();
        invalidate();
    }

    /** Set true-north heading in degrees, where 0 = N and 90 = E. */
    public void setHeading(double degrees) {
        // A NaN or infinite heading makes both the card and the needle unavailable.
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) { setUnavailable(); return; }
        trueHeading = (float) NavMath.norm(degrees);
        headingAvailable = true;
        // Clears any earlier destination so that the needle never keeps a stale direction.
        // setDirection sets it again afterwards.
        destinationAvailable = false;
        describeState();
        invalidate();
    }

    /**
     * Set the compass card's true-north heading and the destination direction,
     * given in degrees clockwise from the top of the phone.
     */
    public void setDirection(float relativeDegrees, double heading) {
        // A non-finite direction still updates the card, but the needle stays inactive.
        if (Float.isNaN(relativeDegrees) || Float.isInfinite(relativeDegrees)) {
            setHeading(heading);
            return;
        }
        // Must run before needleAngle is set, because it clears destinationAvailable. If the
        // heading was invalid, the early return leaves the needle inactive.
        setHeading(heading);
        if (!headingAvailable) return;
        needleAngle = (float) NavMath.norm(relativeDegrees);
        destinationAvailable = true;
        describeState();
        invalidate();
    }

    /**
     * Clears the shader as well as setting the style and colour. stroke builds on top of fill.
     */
    private void fill(int c) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c);
    }

    private void stroke(int c, float w) {
        fill(c); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w);
    }

    /**
     * An opaque white base lets the sweep gradient's colours show unchanged as metal around the
     * centre. The shader is cleared afterwards for the next step.
     */
    private void metal(Canvas canvas, float r, int[] colors) {
        fill(0xFFFFFFFF);
        p.setShader(new SweepGradient(0, 0, colors, null));
        canvas.drawCircle(0, 0, r, p);
        p.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // s maps a 280-unit design square to the smaller side of the view. For example, a 560×840
        // view gives s = 2. The origin then moves to the centre and 10 units down.
        float s = Math.min(getWidth() / 280f, getHeight() / 280f);
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(s, s);
        canvas.translate(0f, 10f);

        // Without the housing bitmap, draw the ring, bezel and dial by hand.
        if (housing == null) {
            stroke(0xFF392A1B, 8f);
            canvas.drawOval(new RectF(-17f, -139f, 17f, -105f), p);
            stroke(0xFFAD894B, 4f);
            canvas.drawOval(new RectF(-17f, -139f, 17f, -105f), p);
            stroke(0xFFE5C786, .9f);
            canvas.drawArc(new RectF(-18f, -140f, 18f, -104f), 192f, 168f, false, p);
            fill(0xFF886236);
            canvas.drawRoundRect(new RectF(-9f, -116f, 9f, -101f), 4f, 4f, p);
            stroke(0xFFD5AF68, .7f);
            for (int i = -6; i <= 6; i += 3)
                canvas.drawLine(i, -114f, i, -104f, p);
            fill(0xFF000000);
            // The shadow is clear out to 83% of the radius, darkest near 92%, and fades out at the
            // edge.
            p.setShader(new RadialGradient(1f, 7f, 122f, new int[]{0, 0, 0x48000000, 0},
                    new float[]{0f, .83f, .92f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(1f, 7f, 122f, p);
            metal(canvas, 113f, BRASS);
            stroke(0xFF211D17, 1.5f);
            canvas.drawCircle(0, 0, 112.5f, p);
            stroke(0xFFD8BE86, .8f);
            canvas.drawCircle(0, 0, 110.7f, p);
            metal(canvas, 108.8f, new int[]{0xFFD5AD67, 0xFF493621, 0xFFA87F40,
                    0xFFF5D797, 0xFF72542C, 0xFFD5AD67});
            // Nine thin rings, alternating dark and light, at radii 101 to 107.4.
            for (int i = 0; i < 9; i++) {
                stroke(i % 2 == 0 ? 0x39704C25 : 0x37FFF0BD, .35f);
                canvas.drawCircle(0, 0, 101f + i * .8f, p);
            }
            stroke(0xFF3A2D1E, 2.2f);
            canvas.drawCircle(0, 0, 99.8f, p);
            fill(0xFFFFFFFF);
            p.setShader(new RadialGradient(-24f, -31f, 146f,
                    new int[]{0xFFFFF5D5, 0xFFEAD5A1, 0xFFB58B50},
                    new float[]{0f, .67f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(0, 0, 98.7f, p);
            fill(0x1979572E);
            for (int i = 0; i < grain.length; i += 3)
                canvas.drawCircle(grain[i], grain[i + 1], grain[i + 2], p);
            stroke(0x654D3B25, .7f);
            canvas.drawCircle(0, 0, 94f, p);
            stroke(0x28FFF8DF, .6f);
            canvas.drawCircle(0, 0, 93f, p);
        } else {
            // Opaque paint draws the bitmap at full alpha. Filtering is switched on only for this
            // draw.
            fill(0xFFFFFFFF);
            p.setFilterBitmap(true);
            canvas.drawBitmap(housing, null, housingBounds, p);
            p.setFilterBitmap(false);
        }

        // Shrink the card and needle to sit inside the bitmap housing.
        if (housing != null) canvas.scale(LIVE_DIAL_SCALE, LIVE_DIAL_SCALE);

        if (headingAvailable) {
            // The card turns by minus the heading so that N points to true north. With a heading
            // of 90, N ends up on the left.
            canvas.save(); canvas.rotate(-trueHeading); drawCard(canvas); canvas.restore();
        } else {
            fill(0xFF76664A); p.setTypeface(serif); p.setTextSize(12f); p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No heading data", 0, -25f, p); stroke(0x607C6848, .6f);
            canvas.drawLine(-32f, -16f, 32f, -16f, p);
        }

        // The needle turns on its own, separate from the card. It is gray unless a destination is
        // known or arrival is active.
        canvas.save(); canvas.rotate(displayedNeedleAngle());
        if (!destinationAvailable && !arrival) drawInactiveNeedle(canvas);
        else drawNeedle(canvas);
        // The pivot is drawn after the restore, so it stays unrotated and sits on top of the
        // needle.
        canvas.restore(); drawPivot(canvas);

        // The label covers both the arrival state and the no-destination state.
        if (arrival || !destinationAvailable) {
            fill(0xEEE9D9B5); canvas.drawRoundRect(new RectF(-35f, 24f, 35f, 40f), 3f, 3f, p);
            fill(arrival ? 0xFF38514B : 0xFF746B59); p.setTypeface(boldSerif); p.setTextSize(9f);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(arrival ? "NEAR TARGET" : "INACTIVE", 0, 35f, p);
        }

        // The glare is clipped to a circle of radius 98.3 so that the gradient circle of radius 99
        // does not spill onto the bezel.
        canvas.save();
        Path crystal = new Path();
        crystal.addCircle(0, 0, 98.3f, Path.Direction.CW);
        canvas.clipPath(crystal);
        fill(0xFFFFFFFF);
        p.setShader(new LinearGradient(-80f, -94f, 55f, 90f, new int[]{0x22FFFFFF, 0x02FFFFFF, 0x00FFFFFF, 0x12FFFFFF},
                new float[]{0f, .36f, .72f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, 99f, p);
        stroke(0x43FFFBEA, 1.2f); canvas.drawArc(new RectF(-96f, -96f, 96f, 96f), 205f, 75f, false, p);
        stroke(0x1BFFFFFF, .5f); canvas.drawArc(new RectF(-92f, -92f, 92f, 92f), 16f, 52f, false, p);
        canvas.restore();

        // A fixed index mark at the top of the dial, in the unrotated frame. The final restore
        // matches the save made at the start of onDraw.
        fill(0xFF392B1E); Path tip = new Path();
        tip.moveTo(0, -103f); tip.lineTo(-2.8f, -108f); tip.lineTo(2.8f, -108f); tip.close();
        canvas.drawPath(tip, p); p.setShader(null); canvas.restore();
    }

    /**
     * Ticks are drawn every 2°, longer and thicker every 10°, with numbers every 20°. The eight
     * point names follow, the four main points bold and large.
     */
    private void drawCard(Canvas canvas) {
        for (int deg = 0; deg < 360; deg += 2) {
            canvas.save(); canvas.rotate(deg);
            stroke(INK, deg % 10 == 0 ? .8f : .45f);
            canvas.drawLine(0, -80f, 0, deg % 10 == 0 ? -71f : -75f, p);
            if (deg % 20 == 0) {
                fill(INK); p.setTypeface(serif); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(8.7f);
                canvas.drawText(Integer.toString(deg), 0, -83f, p);
            }
            canvas.restore();
        }
        stroke(0x80483E2B, .6f); canvas.drawCircle(0, 0, 70f, p);
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        for (int i = 0; i < 8; i++) {
            canvas.save(); canvas.rotate(i * 45); stroke(i % 2 == 0 ? 0x8C4A3E29 : 0x604A3E29, .65f);
            canvas.drawLine(0, -13f, 0, i % 2 == 0 ? -44f : -48f, p);
            fill(INK); p.setTypeface(i % 2 == 0 ? boldSerif : serif); p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(i % 2 == 0 ? 21f : 10f);
            canvas.drawText(names[i], 0, i % 2 == 0 ? -48f : -55f, p);
            canvas.restore();
        }
        stroke(0x6C665135, .5f); canvas.drawCircle(0, 0, 17f, p);
    }

    /**
     * The gradient is fixed in needle coordinates from (-8,-70) to (8,70), so the shading runs
     * along the needle whatever triangle is drawn.
     */
    private void triangle(Canvas canvas, float ax, float ay, float bx, float by, float cx, float cy, int top, int bottom) {
        Path q = new Path(); q.moveTo(ax, ay); q.lineTo(bx, by); q.lineTo(cx, cy); q.close();
        fill(0xFFFFFFFF);
        p.setShader(new LinearGradient(-8f, -70f, 8f, 70f, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawPath(q, p); p.setShader(null);
    }

    /**
     * Four gray facets, the same shape as the active needle, with no shadow.
     */
    private void drawInactiveNeedle(Canvas canvas) {
        triangle(canvas, 0, -77f, -8f, 0, 0, 6f, 0xFFB9B5A8, 0xFFC8C0AB);
        triangle(canvas, 0, -77f, 8f, 0, 0, 6f, 0xFFA8A698, 0xFFBCB6A3);
        triangle(canvas, 0, 72f, -8f, 0, 0, -6f, 0xFFB9B5A8, 0xFFC8C0AB);
        triangle(canvas, 0, 72f, 8f, 0, 0, -6f, 0xFFA8A698, 0xFFBCB6A3);
    }

    /**
     * An offset shadow is drawn first, then four facets: dark blue toward the top, which marks the
     * target, and light toward the bottom.
     */
    private void drawNeedle(Canvas canvas) {
        Path blade = new Path(); blade.moveTo(0, -77f); blade.lineTo(8f, 0);
        blade.lineTo(0, 72f); blade.lineTo(-8f, 0); blade.close();
        canvas.save(); canvas.translate(2f, 4f); fill(0x380E110F);
        canvas.drawPath(blade, p); stroke(0x100E110F, 3f); canvas.drawPath(blade, p); canvas.restore();

        triangle(canvas, 0, -77f, -8f, 0, 0, 6f, 0xFF456372, 0xFF16313E);
        triangle(canvas, 0, -77f, 8f, 0, 0, 6f, 0xFF203F50, 0xFF0C202B);
        triangle(canvas, 0, 72f, -8f, 0, 0, -6f, 0xFFEDF0DE, 0xFFA6ACA5);
        triangle(canvas, 0, 72f, 8f, 0, 0, -6f, 0xFF9DA9A4, 0xFFD5D9CB);
        stroke(0x907E9398, .55f); canvas.drawLine(0, -74f, 0, -9f, p);
        stroke(0x80FFFBEA, .6f); canvas.drawLine(-6.6f, 1f, 0, 70f, p);
    }

    /**
     * A shadow, a brass ring and a domed cap with a slot across it, drawn in the unrotated frame.
     */
    private void drawPivot(Canvas canvas) {
        fill(0x55000000); canvas.drawCircle(1f, 2f, 10f, p);
        metal(canvas, 9.5f, BRASS);
        fill(0xFFFFFFFF);
        p.setShader(new RadialGradient(-3f, -4f, 12f, new int[]{0xFFFFEAB0, 0xFFD5AA50, 0xFF795120},
                new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(0, 0, 7f, p);
        stroke(0xBFFFDF8C, .6f); canvas.drawCircle(0, 0, 7.1f, p);
        stroke(0x504A351B, .7f); canvas.drawLine(-2f, 0, 2f, 0, p);
    }
}
