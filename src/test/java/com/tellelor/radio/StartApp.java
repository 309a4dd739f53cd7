/*
 * Runs the app under Robolectric with native graphics on a 360x640dp xhdpi screen. It clicks Play,
 * then calls AppHost.pump(1000) twenty times and logs status and title after each call.
 * AppHost.shutdown is reached only if every step before it succeeds.
 */
package com.tellelor.radio;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: launches it as a user would, presses Play, prints what it shows, writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = AppHost.launch().get();
        AppHost.findText(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        for (int second = 1; second <= 20; second++) {
            AppHost.pump(1000);
            System.out.println(second + "s  status: " + activity.statusText.getText() + "  now playing: " + activity.titleText.getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels here depend on GraphicsMode NATIVE, and the bitmap takes the decor view's
        // laid-out width and height.
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        AppHost.shutdown();
    }
}
