/*
 * Shared helpers for the Robolectric tests. They start the ApiServer on the port of the app's
 * api_server setting, copy its data with one file changed, and poll the main looper until a
 * condition holds.
 */
package org.jalsaro.tulingx;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Starts the stand-in API server where the app's api_server setting points, and waits for the
 * app's background work.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static ApiServer startServer(File dataDir) throws IOException {
        String address = RuntimeEnvironment.getApplication().getString(R.string.api_server);
        // Only the port of the api_server string is used; Uri.getPort gives -1 when the string has
        // none.
        return ApiServer.start(Uri.parse(address).getPort(), dataDir);
    }

    public static ApiServer startServer() throws IOException {
        return startServer(new File("stubs/data"));
    }

    /**
     * A copy of the stand-in server's data files with one file's text replaced.
     */
    public static File dataWith(String name, String text) throws IOException {
        // Each call makes a new temporary folder, and nothing here deletes it.
        Path dir = Files.createTempDirectory("standin");
        // Copies the top level only. listFiles returns null if stubs/data is missing, and
        // Files.copy turns a subfolder into an empty one.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), dir.resolve(file.getName()));
        }
        // Overwrites the copied file of that name, or adds the file if none exists.
        Files.writeString(dir.resolve(name), text);
        return dir.toFile();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets the condition see the effects of work posted to the main looper;
            // the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
