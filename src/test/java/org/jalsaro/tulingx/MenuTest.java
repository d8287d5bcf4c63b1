/*
 * Tests the main screen's side drawer and its update prompt, both fed by the app state the
 * ApiServer returns. The menu test opens the drawer, taps each of its four items in order, and
 * checks the intent each one starts, or that the last one finishes the activity. The second test
 * serves an app.json naming a newer version. It then checks that the update activity is started
 * for a result and that the about item is renamed.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import java.time.Duration;

import org.jalsaro.tulingx.activity.AboutActivity_;
import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.jalsaro.tulingx.activity.UpdaterActivity;
import org.jalsaro.tulingx.model.NavigationItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.ApiServer;

/**
 * The drawer menu and the update prompt from the app state the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private ApiServer server;

    @After
    public void stopServer() {
        // Both tests start a server first, so it is stopped without a null check.
        server.stop();
    }

    private static String titleAt(ListView menu, int position) {
        // Menu rows are NavigationItem objects, so the title is read from the model rather than
        // from the row's view.
        return ((NavigationItem) menu.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void menuItemsShareContactAboutAndQuit() throws Exception {
        server = TestSupport.startServer();
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();
        activity.findViewById(R.id.menuIcon).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The drawer opens through an animated settle. Each round idles the looper for 50 ms and
        // calls computeScroll to advance it, and twenty rounds cap the wait at one second of
        // looper time.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView menu = activity.findViewById(R.id.drawerList);
        assertEquals(4, menu.getCount());

        shadowOf(menu).performItemClick(0);
        // The started intent is a chooser, and the actual send intent travels in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(menu).performItemClick(1);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The address extra is an array holding only the contact_email string.
        assertArrayEquals(new String[] {activity.getString(R.string.contact_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.contact_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(activity.getString(R.string.about_option), titleAt(menu, 2));
        shadowOf(menu).performItemClick(2);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity_.class.getName(), about.getComponent().getClassName());
        // With the server's default app data, newVersion and currentVersion are both "1.0", so
        // item 2 keeps its about_option title.
        assertEquals("1.0", about.getStringExtra("newVersion"));
        assertEquals("1.0", about.getStringExtra("currentVersion"));

        shadowOf(menu).performItemClick(3);
        // Item 3 finishes the main activity instead of starting another one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionOnTheServerPromptsAndRenamesAbout() throws Exception {
        server = TestSupport.startServer(TestSupport.dataWith("app.json",
                "{\"newestVersion\": \"1.2\", \"updateFile\": \"Tulingx.apk\", \"active\": \"1\"}"));
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();

        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The update screen is started for a result with request code 8888.
        assertEquals(8888, prompt.requestCode);
        assertEquals(UpdaterActivity.class.getName(), prompt.intent.getComponent().getClassName());
        // The download address is the api_server string, then "/download/", then the updateFile
        // value from app.json.
        assertEquals(activity.getString(R.string.api_server) + "/download/Tulingx.apk", prompt.intent.getStringExtra("com.UpdaterActivity.UpdateUrl"));
        // Only the checksum's length, 64 characters, is checked.
        assertEquals(64, prompt.intent.getStringExtra("com.UpdaterActivity.Checksum").length());

        ListView menu = activity.findViewById(R.id.drawerList);
        // A newer version swaps item 2's title to new_version_menu_hint. Its click then passes the
        // server's "1.2" alongside the installed "1.0".
        assertEquals(activity.getString(R.string.new_version_menu_hint), titleAt(menu, 2));
        shadowOf(menu).performItemClick(2);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals("1.2", about.getStringExtra("newVersion"));
        assertEquals("1.0", about.getStringExtra("currentVersion"));
    }
}
