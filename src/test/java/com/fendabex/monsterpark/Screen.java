/*
 * Starts the app through the launcher intent under Robolectric and reads its window by walking the
 * view tree depth first. Any view that is not VISIBLE is skipped along with its whole subtree.
 * text collects every visible TextView's text, and buttons are included because Button extends
 * TextView. find returns the first exact match and fails the test when there is none; compass and
 * tap build on find. dialog and press work on the latest AlertDialog.
 */
package com.fendabex.monsterpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app as the launcher does and reads or taps what its screen shows. */
final class Screen {
    private Screen() { }

    /** The launcher intent that the manifest declares, for a controller not yet set up. */
    static ActivityController<MainActivity> launcher() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity declares the launcher category,
        // which the assertion turns into a readable failure.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("manifest declares no launcher activity", intent);
        // Only the controller is built here, so the caller must still call setup() to create,
        // start and resume the activity, as StartTest does.
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Every text on the screen, one a line. */
    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A GONE or INVISIBLE group returns here, so its children are dropped even if each is
        // VISIBLE itself.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible view whose text is exactly label. */
    static TextView find(Activity activity, String label) {
        TextView found = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no view shows " + label, found);
        return found;
    }

    private static TextView find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of any CharSequence, so a styled or spanned text
        // still matches; the match is exact and case-sensitive, and the first hit in tree order
        // wins.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static CompassView compass(Activity activity) {
        // This depends on the layout: the compass must be the fourth child, index 3, of the group
        // holding the "MONSTER PARK" title, or the cast throws ClassCastException.
        return (CompassView) ((ViewGroup) find(activity, "MONSTER PARK").getParent()).getChildAt(3);
    }

    /** The latest dialog, which must bear this title. */
    static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static void press(AlertDialog dialog, int which) {
        // which is a DialogInterface.BUTTON_* constant such as BUTTON_POSITIVE.
        dialog.getButton(which).performClick();
        // Idling the main looper runs work posted by the click before the test goes on to assert.
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity activity, String label) {
        find(activity, label).performClick();
    }
}
