/*
 * Checks the options page, the parking photo flow, the app's photo content provider and activity
 * recreation under Robolectric with native graphics. The photo tests play both sides: askForPhoto
 * registers a fake camera so the capture intent resolves, and returns the intent the app started;
 * capture writes JPEG bytes to that intent's output URI through the content resolver and hands
 * back a result code. photo and photoFiles then read the saved photo name from the parking
 * preferences and count the files under files/photos. The provider test writes a file straight
 * into that folder and reads it back through content URIs.
 */
package com.fendabex.monsterpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 to 13: the options page, the parking photo, PhotoProvider and recreation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsPhotoTest {
    /**
     * Base URI of the app's photo provider; file names are appended directly.
     */
    private static final String PHOTOS = "content://com.fendabex.monsterpark.photos/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void guiding() {
        // The controller is kept so tests can recreate the activity.
        controller = Phone.guiding(5f);
        activity = controller.get();
    }

    private String shown() {
        return Screen.text(activity);
    }

    private String photo() {
        return Phone.parking(activity).getString("photo", null);
    }

    private int photoFiles() {
        return new File(activity.getFilesDir(), "photos").list().length;
    }

    /** Installs a camera app, then asks the app for a photo from its options page. */
    private Intent askForPhoto() {
        // This entry lets ACTION_IMAGE_CAPTURE resolve to a camera activity, so the app can start
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Add or replace parking photo");
        // The app starts the camera for a result, so the request is taken from the
        // started-for-result queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the camera app: writes jpeg, if any, to the uri it was handed, then answers. */
    private void capture(Intent request, byte[] jpeg, int result) throws IOException {
        // EXTRA_OUTPUT carries the URI the app wants the picture written to.
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null jpeg plays a camera that reports its result without writing anything.
        if (jpeg != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write(jpeg);
            }
        }
        // No data intent is returned, so the app has only the output file to go on.
        shadowOf(activity).receiveResult(request, result, null);
    }

    private static byte[] jpeg(int width, int height, int orientation) throws IOException {
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size, compressed at quality 80, gives real JPEG bytes
            // that EXIF can be added to.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is written into the file, then the whole file is read back as the
        // camera's bytes.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static ImageView image(View view) {
        // Depth-first search for the first ImageView that holds a bitmap; null if there is none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void optionsPageGoesBackAndOpensSettingsAndAbout() {
        guiding();
        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Back to compass");
        assertTrue(shown(), shown().contains("SET TARGET"));
        Screen.tap(activity, "OPTIONS");
        // Back on the options page returns to the compass instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shown(), shown().contains("SET TARGET"));

        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "Location & app permissions");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's details page through a package: URI.
        assertEquals("package:com.fendabex.monsterpark", settings.getDataString());
        Screen.tap(activity, "About & privacy");
        // The neutral button of the about dialog opens the system location settings.
        Screen.press(Screen.dialog("Monster Park · prototype 0.5"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void cameraPhotoIsKeptWhileCancelledEmptyOrOrphanedCapturesAreDropped() throws IOException {
        guiding();
        // A normal capture is kept: its name goes into the parking preferences and one file
        // exists.
        capture(askForPhoto(), jpeg(64, 48, ExifInterface.ORIENTATION_NORMAL), Activity.RESULT_OK);
        String kept = photo();
        assertNotNull(kept);
        assertEquals(1, photoFiles());

        // Three captures follow that must all be dropped: one cancelled, one reporting OK without
        // writing, and one whose request came before the spot's time changed.
        capture(askForPhoto(), jpeg(64, 48, ExifInterface.ORIENTATION_NORMAL), Activity.RESULT_CANCELED);
        capture(askForPhoto(), null, Activity.RESULT_OK);
        Intent request = askForPhoto();
        Phone.idle(1_000);
        // Rewriting the saved time after the request was sent is what orphans this capture.
        Phone.parking(activity).edit().putLong("time", System.currentTimeMillis()).commit();
        capture(request, jpeg(64, 48, ExifInterface.ORIENTATION_NORMAL), Activity.RESULT_OK);
        // The same name and a single file show the dropped captures left nothing behind.
        assertEquals(kept, photo());
        assertEquals(1, photoFiles());
    }

    @Test public void viewingThePhotoScalesItDownAndTurnsItByItsExif() throws IOException {
        guiding();
        // 3300 × 100 with ROTATE_90 comes back as 25 × 825: each side shrinks to a quarter (825 ×
        // 25) and the quarter turn swaps width and height.
        capture(askForPhoto(), jpeg(3300, 100, ExifInterface.ORIENTATION_ROTATE_90), Activity.RESULT_OK);
        Screen.tap(activity, "Back to compass");
        Screen.tap(activity, "OPTIONS");
        Screen.tap(activity, "View parking photo");
        AlertDialog dialog = Screen.dialog("Parking photo");
        Bitmap shown = ((BitmapDrawable) image(dialog.getWindow().getDecorView()).getDrawable()).getBitmap();
        assertEquals(25, shown.getWidth());
        assertEquals(825, shown.getHeight());
    }

    @Test public void providerServesCapturesOnlyAndRefusesChanges() throws IOException {
        // No activity is needed here; the capture file is written straight into files/photos.
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
        photos.mkdirs();
        Files.write(new File(photos, "capture_ab12.jpg").toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri capture = Uri.parse(PHOTOS + "capture_ab12.jpg");
        try (InputStream in = resolver.openInputStream(capture)) {
            assertEquals(3, in.readAllBytes().length);
        }
        // A query returns the openable columns: the display name and the size in bytes.
        try (Cursor cursor = resolver.query(capture, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("capture_ab12.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A name differing only in case and a path with a subfolder are both refused, on open and
        // on query.
        for (String name : new String[] {"capture_AB12.jpg", "photos/capture_ab12.jpg"}) {
            Uri other = Uri.parse(PHOTOS + name);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
            assertNull(resolver.query(other, null, null, null, null));
        }
        // The provider is read-only: insert, update and delete each throw.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(capture, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(capture, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(capture, null, null));
    }

    @Test public void guidanceSurvivesRecreationButAnUnfinishedSaveDoesNot() {
        guiding();
        activity = controller.recreate().get();
        Phone.gps(activity, Phone.north(1000), Phone.LON, 8f);
        assertTrue(shown(), shown().contains("~3,280 ft"));

        Screen.tap(activity, "SET TARGET");
        Screen.press(Screen.dialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains("CANCEL SAVE"));
        // Recreation drops the save in progress, so a 3 m fix afterwards leaves the 5 m spot in
        // place.
        activity = controller.recreate().get();
        assertFalse(shown(), shown().contains("CANCEL SAVE"));
        Phone.gps(activity, Phone.LAT, Phone.LON, 3f);
        assertEquals(5f, Phone.parking(activity).getFloat("accuracy", 0), 0);
    }
}
