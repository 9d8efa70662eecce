/*
 * Starts the backend server, points the app at it and opens LoginActivity, then renders the screen
 * at 1080 × 1920 into a PNG under target/start. The server is stopped in finally, whatever happens
 * in between.
 */
package jaltatec.com.zktcgms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ui.activities.LoginActivity;
import stubs.backend.BackendServer;

/**
 * Starts the backend stand-in and the app at its launcher under Robolectric, and writes the first
 * screen to target/start/login.png (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a port; baseUrl() then reports the real address.
        BackendServer server = BackendServer.start(0);
        try {
            // Set before the activity is built so the login screen talks to this server.
            AppConfigUtil.setServerUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out give the view tree a fixed size before it is drawn into the
            // bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // With the native graphics mode on the class, drawing produces real pixels.
            root.draw(new Canvas(bitmap));
            File out = new File("target/start/login.png");
            // Creates target/start if it is absent.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("App started at LoginActivity against " + server.baseUrl() + "; screen: " + out);
        } finally {
            server.stop();
        }
    }
}
