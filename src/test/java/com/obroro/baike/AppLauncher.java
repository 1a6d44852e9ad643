/*
 * Drives the app from its launcher screen through up to four screens that it opens by itself, and
 * saves a PNG of each one. start builds each next activity from the intent the previous screen
 * started, so the chain stops as soon as a screen starts nothing that has a component. Between
 * captures the main looper is idled by hand, so splash delays and posted work run only then. When
 * a screen has the guide's start button, it is clicked before the next started intent is read.
 * save needs a laid-out window, which setup() provides.
 */
package com.obroro.baike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obroro.baike.controller.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would (App, then the launcher WelcomeActivity) against the server stand-in,
 * lets the splash pass, follows each screen that the app opens by itself (and the guide's start button),
 * and saves a PNG of each under target/screens/. Run: see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends JobTest {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int n = 1; screen != null && n <= 4; n++) {
            // One second lets layout and short posted work settle before the capture; the three
            // seconds after it let splash timers fire, so the screen can start its successor.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            save(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            View start = screen.findViewById(R.id.btn_guide_start);
            if (start != null) {
                start.performClick();
            }
            // Only the next started intent is taken, so a screen that started several screens is
            // followed along its first one only.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null || next.getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // Runs what the last screen left queued, so it still runs inside the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the decor view at its laid-out size with the native graphics this class asks for; a
     * zero width or height would make createBitmap throw.
     */
    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
