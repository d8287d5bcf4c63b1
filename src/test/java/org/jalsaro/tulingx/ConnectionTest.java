/*
 * Robolectric tests of the main screen's connect button and of Service. When prepare returns an
 * intent, a click asks for VPN approval with request code 7777; the approval then starts Tulingx
 * and Service and shows the server's country and flag. A second click clears keepRunning. Clicks
 * connect nothing while servers load, without a network, or after a failed load. The After method
 * clears keepRunning so no Service thread outlives its test.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.jalsaro.tulingx.vpn.Service;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiServer;

/**
 * The connect button asks for VPN approval and starts the tunnel and the VPN
 * service, which runs while keepRunning is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private ApiServer server;

    @After
    public void stopServer() {
        // Clearing keepRunning first lets any Service thread a test started wind down even if the
        // test failed midway.
        Service.keepRunning = false;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads the resource id the countryIcon drawable was created from, so flags compare as
     * R.drawable ids.
     */
    private static int flagOf(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.countryIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectAfterApprovalThenDisconnect() throws Exception {
        server = TestSupport.startServer();
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();

        activity.findViewById(R.id.btn_connection).performClick();
        ShadowActivity.IntentForResult approval = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7777, approval.requestCode);
        // Returning RESULT_OK for that request is how the test approves the VPN, and that
        // completes the connect.
        shadowOf(activity).receiveResult(approval.intent, Activity.RESULT_OK, null);

        assertEquals(activity.getString(R.string.wait_disconnect), MainScreenTest.text(activity, R.id.btn_connection));
        // The server list from the default startServer leads to United States and us_flag.
        assertEquals("United States", MainScreenTest.text(activity, R.id.tv_message_bottom_text));
        assertEquals(R.drawable.us_flag, flagOf(activity));
        assertTrue(org.tulingx.mobilesdk.Tulingx.isStarted());
        assertEquals(Service.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.btn_connection).performClick();
        // Disconnecting clears keepRunning, which ends Service's tunnel thread, and restores the
        // idle label, hint and icon.
        assertFalse(Service.keepRunning);
        assertEquals(activity.getString(R.string.wait_connect), MainScreenTest.text(activity, R.id.btn_connection));
        assertEquals(activity.getString(R.string.wait_connect_bottom_hint), MainScreenTest.text(activity, R.id.tv_message_bottom_text));
        assertEquals(R.drawable.icon_fast_servers, flagOf(activity));
    }

    @Test
    public void approvedAlreadyConnectsAtOnce() throws Exception {
        // A one-entry list with a JP server makes the screen show Japan and jp_flag.
        server = TestSupport.startServer(TestSupport.dataWith("servers.json", "[{\"id\":\"jp-1\",\"countryCode\":\"JP\",\"signal\":\"3\"}]"));
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();
        // A null prepare result means the VPN is already approved, so no approval activity starts
        // and the click connects at once.
        ShadowVpnService.setPrepareResult(null);

        activity.findViewById(R.id.btn_connection).performClick();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Japan", MainScreenTest.text(activity, R.id.tv_message_bottom_text));
        assertEquals(R.drawable.jp_flag, flagOf(activity));
        assertTrue(TulingxApp.getLocalStore().isConnected());
    }

    @Test
    public void noNetworkLoadingAndFailedLoadDoNotConnect() throws Exception {
        server = TestSupport.startServer();
        List<Runnable> heldLoads = new ArrayList<>();
        // Queuing AsyncTasks instead of running them holds back the server load, so the click
        // lands while the screen is still loading.
        ShadowPausedAsyncTask.overrideExecutor(heldLoads::add);
        TulingxMainActivity_ loading = Robolectric.buildActivity(TulingxMainActivity_.class).setup().get();
        loading.findViewById(R.id.btn_connection).performClick();
        assertNull(shadowOf(loading).getNextStartedActivityForResult());
        assertNull(ShadowToast.getLatestToast());
        // Restoring the executor and running the held tasks lets the load finish; the test then
        // waits for getConnectionState() to reach 1 before clicking again.
        ShadowPausedAsyncTask.reset();
        heldLoads.forEach(Runnable::run);
        TestSupport.waitUntil(() -> loading.getConnectionState() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) loading.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the click show the no_internet_connection dialog and still
        // start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        loading.findViewById(R.id.btn_connection).performClick();
        assertEquals(loading.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(loading).getNextStartedActivityForResult());

        // With the server stopped, a freshly started screen fails its load, and the click shows
        // vpn_not_connect_hint.
        server.stop();
        server = null;
        TulingxMainActivity_ failed = MainScreenTest.startMainScreen();
        failed.findViewById(R.id.btn_connection).performClick();
        assertEquals(failed.getString(R.string.vpn_not_connect_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivityForResult());
    }

    @Test
    public void vpnServiceRunsUntilKeepRunningIsCleared() {
        // startCommand spawns the real tunnel thread, so the test waits for isRunning instead of
        // checking it at once.
        Service service = Robolectric.buildService(Service.class).create().startCommand(0, 1).get();
        TestSupport.waitUntil(() -> Service.isRunning(service));
        assertTrue(Service.keepRunning);

        Service.keepRunning = false;
        TestSupport.waitUntil(() -> !Service.isRunning(service));
        // The tunnel thread's finally block calls stopSelf, which the shadow records.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
