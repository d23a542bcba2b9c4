/*
 * Runs the app from its launcher intent in Robolectric's native graphics mode and saves the
 * rendered decor view as a PNG image.
 */
package com.fendabex.monsterpark;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app through its launcher intent and writes what the screen shows to target/monster-park.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {
    @Test public void start() throws Exception {
        View screen = Screen.launcher().setup().get().getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view after setup.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        // The target directory has to exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/monster-park.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
