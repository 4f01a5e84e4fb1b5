/*
 * Launches MainActivity against an empty StandInServer, so with no stored token it shows the
 * sign-in form. It runs the main looper once, draws the window's decor view into a bitmap and
 * writes that bitmap out as a PNG.
 */
package com.obvevo.frenchlovedatingsite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start (not a test): mvn -B test -Dtest=StartApp starts the stand-in server, launches MainActivity
// and saves what its screen shows as target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(MainActivity.class, null);
        // A condition that is already true makes waitFor idle the main looper just once, running
        // what the launch posted.
        waitFor(() -> true);
        View view = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The start's screen: " + file);
    }
}
