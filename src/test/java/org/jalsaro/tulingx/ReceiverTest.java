/*
 * Sends real broadcasts through the Robolectric application and runs the main looper to deliver
 * them. The shutdown half checks shared state, while the connectivity half only checks that
 * delivery does not throw.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.jalsaro.tulingx.vpn.Service;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ApiServer;

/**
 * The manifest's receiver stops the tunnel on shutdown and records it; connectivity
 * broadcasts reach it and the main screen's receiver without error.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Null unless the test gets as far as starting the server, which is why the teardown checks
     * it.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void shutdownStopsTheTunnelAndConnectivityIsRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both flags start true, so the assertions below show that the receiver cleared them.
        Service.keepRunning = true;
        TulingxApp.getLocalStore().setConnected(true);

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Service.keepRunning);
        assertFalse(TulingxApp.getLocalStore().isConnected());
        // Zero is the default when the key is absent, so any stored time passes.
        assertTrue(app.getSharedPreferences("account", Context.MODE_PRIVATE).getLong("shutdown_time", 0) > 0);

        server = TestSupport.startServer();
        MainScreenTest.startMainScreen();
        NetworkInfo wifiLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiLost));
        // No assertion follows: the test fails here only if a receiver throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
