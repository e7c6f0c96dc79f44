package com.epam.sec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.epam.sec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ConferenceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the host does: the server stand-in on a free loopback port, the server
 * setting pointed at it, the manifest's launcher activity through the real Application, then a
 * picture of the screen it shows under target/. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 takes any free port, and the base URL carries the chosen one.
        ConferenceServer server = ConferenceServer.start(0);
        try {
            // The setting is committed before the first activity starts, so its first requests go
            // to this server.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("com.epam.sec.Settings$ServerPreference", server.getBaseUrl()).commit();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the host starts whatever the launcher hands on to
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Follows each hand-off while the current activity finishes, so the drawn screen is
            // the one left open.
            while (next != null && activity.isFinishing()) {
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Drains pending main-thread work so the screen's content is in place before drawing.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            int width = root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getResources().getDisplayMetrics().heightPixels;
            // The decor view has no real window, so it is measured and laid out by hand at the
            // display size.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file);
        } finally {
            // Stops the server even when a step fails, so its port and threads are released.
            server.stop();
        }
    }
}
