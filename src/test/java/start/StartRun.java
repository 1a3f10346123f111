/*
 * Drives the app through at most five screens. It starts DirectoryServer and sets the system
 * property directory.serverUrl to its base URL. Then it builds each activity, runs the paused main
 * looper for three seconds of wall time, and renders the window to a PNG. Next it follows the
 * intent that activity started. The property is cleared and the server stopped in the finally
 * block, even when a screen fails.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.DirectoryServer;

/**
 * The start: runs the stand-in directory server, then the app from its launcher activity under
 * Robolectric, following each activity it opens, and writes a screenshot of each screen it
 * reaches under target/screens/. Not a test of the jobs; run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        DirectoryServer server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        File dir = new File("target/screens");
        dir.mkdirs();
        try {
            Class<? extends Activity> next = SplashActivity.class;
            Intent intent = null;
            // Ends when an activity starts no other or after the fifth screen, so activities that
            // open each other in a cycle cannot loop forever.
            for (int screen = 1; next != null && screen <= 5; screen++) {
                // The first screen is built with no intent; each later one gets the intent the
                // previous activity started, extras included.
                ActivityController<? extends Activity> controller = intent == null
                        ? Robolectric.buildActivity(next) : Robolectric.buildActivity(next, intent);
                // setup() runs create, start, postCreate, resume and visible.
                Activity activity = controller.setup().get();
                // In PAUSED looper mode, posted and delayed work runs only when the looper is
                // idled.
                idle(Duration.ofSeconds(3));
                // Gives names such as 1-SplashActivity.png.
                File png = new File(dir, screen + "-" + next.getSimpleName() + ".png");
                save(activity.getWindow().getDecorView(), png);
                System.out.println("Screen " + screen + ": " + next.getSimpleName() + " -> " + png.getPath());
                // Takes and consumes the first intent started; when an activity starts several,
                // only that first one is followed.
                intent = shadowOf(activity).getNextStartedActivity();
                next = intent == null ? null : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            }
        } finally {
            System.clearProperty("directory.serverUrl");
            server.stop();
        }
    }

    /**
     * Each pass advances the looper's clock by 100 ms. Each pass also sleeps 20 ms, leaving other
     * threads time to post back. The simulated clock therefore outruns real time: up to about 150
     * passes, or 15 s, within 3 s.
     */
    private static void idle(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void save(View root, File png) throws Exception {
        // A view not yet laid out has width 0, so it falls back to a 480×800 bitmap.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw produce real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
