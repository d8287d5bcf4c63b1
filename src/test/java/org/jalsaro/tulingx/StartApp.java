/*
 * Runs the main activity through its full lifecycle against the ApiServer, prints a few of its
 * texts and renders its window into a PNG. The native graphics mode makes the drawing produce real
 * pixels.
 */
package org.jalsaro.tulingx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;

/**
 * Starts the app as Android would, under Robolectric, with the stand-in API server running:
 * prints what the main screen shows and writes a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = TestSupport.startServer();
        try {
            TulingxMainActivity_ activity = Robolectric.buildActivity(TulingxMainActivity_.class).setup().get();
            // Startup work is asynchronous. This runs the main looper until the connection state
            // leaves 0, or fails after ten seconds.
            TestSupport.waitUntil(() -> activity.getConnectionState() != 0);
            System.out.println("version:  " + text(activity, R.id.versionNum));
            System.out.println("button:   " + text(activity, R.id.btn_connection));
            System.out.println("status:   " + text(activity, R.id.tv_message_top_text) + " / " + text(activity, R.id.tv_message_bottom_text));
            System.out.println("server:   " + activity.getCurrentServer().getId() + " (" + activity.getCurrentServer().getCountryCode() + ")");

            View screen = activity.getWindow().getDecorView();
            // Without an explicit measure and layout, the views would have no size and draw
            // nothing. Both use the bitmap's size of 1080 by 1920.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder is missing.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/main-screen.png");
        } finally {
            // The server is stopped even when a step above throws.
            server.stop();
        }
    }

    private static CharSequence text(TulingxMainActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
