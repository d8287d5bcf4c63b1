/*
 * Drives UpdaterActivity against the ApiServer's /download/ files. Each case opens the activity
 * with an update URL and a checksum, then clicks its buttons. Permission and activity results are
 * fed in by hand, and started activities and dialogs are read back from Robolectric's shadows.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.jalsaro.tulingx.activity.UpdaterActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/**
 * The updater downloads the update to the app's storage, checks its checksum and opens the
 * installer; a failed or mismatched download shows the error dialog; not now and a touch outside
 * set their results.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Each test starts the server first, and the teardown stops it unconditionally.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the launch intent: the URL is the app's api_server address plus /download/ and the
     * file name. setup runs the activity through create, start and resume.
     */
    private static UpdaterActivity open(String file, String checksum) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.api_server) + "/download/" + file;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdaterActivity.class)
                .putExtra("com.UpdaterActivity.UpdateUrl", url)
                .putExtra("com.UpdaterActivity.Checksum", checksum);
        return Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
    }

    private static String sha256(File file) throws Exception {
        // %064x pads to 64 hex digits, so a digest that starts with zero bytes still prints at
        // full length. Signum 1 keeps the value positive.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
    }

    @Test
    public void installAsksPermissionDownloadsAndOpensTheInstaller() throws Exception {
        server = TestSupport.startServer();
        // Uses the checksum of the very file the server serves, so the download verifies.
        UpdaterActivity updater = open("Tulingx.apk", sha256(new File("stubs/data/Tulingx.apk")));

        updater.findViewById(R.id.install_update).performClick();
        assertEquals(1000, shadowOf(updater).getLastRequestedPermission().requestCode);
        // Robolectric does not answer the permission request itself, so the grant and the callback
        // are made by hand.
        shadowOf(updater.getApplication()).grantPermissions(STORAGE);
        updater.onRequestPermissionsResult(1000, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The permission request is itself a started activity; the download ends in the settings screen.
        AtomicReference<ShadowActivity.IntentForResult> next = new AtomicReference<>();
        // Each call removes one started activity, so the loop discards the permission request's
        // entry until the settings screen appears.
        TestSupport.waitUntil(() -> {
            next.set(shadowOf(updater).getNextStartedActivityForResult());
            return next.get() != null && "android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(next.get().intent.getAction());
        });
        ShadowActivity.IntentForResult settings = next.get();
        // The download is stored under getFilesDir with the same name and the same content.
        assertEquals(Files.readString(new File("stubs/data/Tulingx.apk").toPath()), Files.readString(new File(updater.getFilesDir(), "Tulingx.apk").toPath()));

        // Back without the right, the settings screen is not opened again.
        shadowOf(updater).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Drains what is left. Anything remaining must be the permission request with code 1000,
        // never a second settings screen.
        for (ShadowActivity.IntentForResult again; (again = shadowOf(updater).getNextStartedActivityForResult()) != null; ) {
            assertEquals(1000, again.requestCode);
        }

        // With installs allowed, an OK result from the settings screen starts the installer.
        shadowOf(updater.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(updater).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed to the installer through the app's file provider, under the update
        // path.
        assertEquals("content://org.jalsaro.tulingx.fileprovider/update/Tulingx.apk", install.getData().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(updater).getResultCode());
        assertTrue(updater.isFinishing());
    }

    @Test
    public void failedDownloadShowsErrorAndButtonsSetResults() throws Exception {
        server = TestSupport.startServer();
        // The permission is granted up front, so clicking install goes straight to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A download whose checksum doesn't match is not installed.
        UpdaterActivity tampered = open("Tulingx.apk", "0".repeat(64));
        tampered.findViewById(R.id.install_update).performClick();
        // ProgressDialog is an AlertDialog, so the latest dialog stays the progress one until the
        // download ends and the next dialog opens.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(tampered.getString(R.string.error_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(tampered).getNextStartedActivity());

        // A file expected to be absent from the server's data, so the download itself fails.
        UpdaterActivity missing = open("missing.apk", "");
        missing.findViewById(R.id.install_update).performClick();
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missing.getString(R.string.error_update), shadowOf(error).getTitle());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the button click posts before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
        assertTrue(missing.isFinishing());

        UpdaterActivity notNow = open("Tulingx.apk", "");
        notNow.findViewById(R.id.not_now).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(notNow).getResultCode());
        assertTrue(notNow.isFinishing());

        UpdaterActivity outside = open("Tulingx.apk", "");
        long now = SystemClock.uptimeMillis();
        // A press at -5,-5 lies outside the window; result code 1 and finishing are what that
        // touch is expected to set.
        outside.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -5, -5, 0));
        assertEquals(1, shadowOf(outside).getResultCode());
        assertTrue(outside.isFinishing());
    }
}
