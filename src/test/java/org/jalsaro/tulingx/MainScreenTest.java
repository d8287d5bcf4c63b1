/*
 * Tests that the app launches into its main screen, sets up its application-wide stores, and
 * fetches the server list from an ApiServer. startMainScreen builds the activity and waits until
 * its connection state leaves 0. The tests then read 1 after a usable list and -1 when the server
 * is down or the list is empty. MenuTest and PremiumTest also use startMainScreen to bring the app
 * up.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * The app starts on its main screen, which loads the server list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer server;

    @After
    public void stopServer() {
        // The field is null when a test never starts a server, as in the down-server case.
        if (server != null) {
            server.stop();
        }
    }

    static TulingxMainActivity_ startMainScreen() {
        TulingxMainActivity_ activity = Robolectric.buildActivity(TulingxMainActivity_.class).setup().get();
        // The state starts at 0, so waiting for any other value covers success and failure alike.
        TestSupport.waitUntil(() -> activity.getConnectionState() != 0);
        return activity;
    }

    static String text(TulingxMainActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartsOnTheMainScreen() throws Exception {
        server = TestSupport.startServer();
        TulingxMainActivity_ activity = startMainScreen();

        assertTrue(activity.getApplication() instanceof TulingxApp);
        assertTrue(TulingxApp.getLocalStore() != null);
        assertTrue(TulingxApp.getSyncManager().isReady());
        // The version label shows "1.0", the same version that goes out with feedback and is
        // passed to the about screen.
        assertEquals("1.0", text(activity, R.id.versionNum));
        assertEquals(activity.getString(R.string.wait_connect), text(activity, R.id.btn_connection));
        assertEquals(activity.getString(R.string.wait_connect_top_hint), text(activity, R.id.tv_message_top_text));
        assertEquals(activity.getString(R.string.wait_connect_bottom_hint), text(activity, R.id.tv_message_bottom_text));
    }

    @Test
    public void serverListSelectsAndSavesTheTopServer() throws Exception {
        // The list holds two servers, and the expected pick is the first entry, "de-7".
        server = TestSupport.startServer(TestSupport.dataWith("servers.json",
                "[{\"id\":\"de-7\",\"countryCode\":\"DE\",\"signal\":\"1\"},{\"id\":\"us-1\",\"countryCode\":\"US\",\"signal\":\"2\"}]"));
        TulingxMainActivity_ activity = startMainScreen();

        assertEquals(1, activity.getConnectionState());
        assertEquals("de-7", activity.getCurrentServer().getId());
        assertEquals("DE", activity.getCurrentServer().getCountryCode());
        // The chosen id is stored in the "account" preferences under "server_id", and "" is the
        // default when it is absent.
        assertEquals("de-7", activity.getSharedPreferences("account", Context.MODE_PRIVATE).getString("server_id", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.mainLoadingView).getVisibility());
    }

    @Test
    public void serverDownOrEmptyListFailsWithTheToast() throws Exception {
        // No server is running yet, so the fetch fails outright.
        TulingxMainActivity_ down = startMainScreen();
        assertEquals(-1, down.getConnectionState());
        assertEquals(down.getString(R.string.vpn_connecting_failed_warning), ShadowToast.getTextOfLatestToast());

        server = TestSupport.startServer(TestSupport.dataWith("servers.json", "[]"));
        // The down case already left a toast, so resetting makes the next check see only the
        // empty-list toast.
        ShadowToast.reset();
        TulingxMainActivity_ empty = startMainScreen();
        assertEquals(-1, empty.getConnectionState());
        assertEquals(empty.getString(R.string.vpn_connecting_failed_warning), ShadowToast.getTextOfLatestToast());
    }
}
