/*
 * Exercises the main screen's country picker in the right drawer pane. The screen is started once
 * with the ApiServer down and again with it up, and the tests click the flag icon and list rows
 * and read rows built by the list's adapter. TestSupport.waitUntil runs the main looper until the
 * picker's list view exists, because it appears only after queued work.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.jalsaro.tulingx.fragment.CountryWrapperFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiServer;

/**
 * The flag icon opens the server picker; a pick saves and applies the server and, while
 * connected, shows its country and flag.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPickerTest {
    /**
     * Started only after the server-down checks, so the teardown skips it while it is null.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void pickedServerIsSavedAppliedAndShownWhileConnected() throws Exception {
        // With the server down the flag icon shows the hint and opens an empty picker.
        TulingxMainActivity_ down = MainScreenTest.startMainScreen();
        down.findViewById(R.id.countryIcon).performClick();
        assertEquals(down.getString(R.string.vpn_not_connect_hint), ShadowToast.getTextOfLatestToast());
        // Even with no connection, the list view is expected to appear, only empty.
        TestSupport.waitUntil(() -> down.findViewById(R.id.country_picker_listview) != null);
        assertEquals(0, ((ListView) down.findViewById(R.id.country_picker_listview)).getCount());

        server = TestSupport.startServer();
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the click connects without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.btn_connection).performClick();

        activity.findViewById(R.id.countryIcon).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.country_picker_listview) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawerPaneRight) instanceof CountryWrapperFragment);
        ListView list = activity.findViewById(R.id.country_picker_listview);
        // The three rows come from the default data in stubs/data. The checks below expect United
        // States first, Germany second and Japan third.
        assertEquals(3, list.getCount());

        // A null convertView makes the adapter inflate a fresh row.
        View current = list.getAdapter().getView(0, null, list);
        assertEquals("United States", ((TextView) current.findViewById(R.id.country_name)).getText().toString());
        assertEquals(R.drawable.us_flag, shadowOf(((ImageView) current.findViewById(R.id.country_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.server_signal_2, shadowOf(((ImageView) current.findViewById(R.id.signal_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.country_item_bg, shadowOf(current.getBackground()).getCreatedFromResId());

        // Position 1 picks the second row, which is expected to be de-1.
        list.performItemClick(null, 1, 0);
        assertEquals("de-1", activity.getCurrentServer().getId());
        // The empty default makes a missing key fail the check rather than throw.
        assertEquals("de-1", activity.getSharedPreferences("account", Context.MODE_PRIVATE).getString("server_id", ""));
        assertEquals("Germany", MainScreenTest.text(activity, R.id.tv_message_bottom_text));
        assertEquals(R.drawable.de_flag, shadowOf(((ImageView) activity.findViewById(R.id.countryIcon)).getDrawable()).getCreatedFromResId());

        // Opened again, the picker lists the servers and takes another pick.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Keeping the first fragment lets the wait below notice when reopening puts a new instance
        // in the pane.
        Fragment first = fragments.findFragmentById(R.id.drawerPaneRight);
        activity.findViewById(R.id.countryIcon).performClick();
        TestSupport.waitUntil(() -> fragments.findFragmentById(R.id.drawerPaneRight) != first);
        // The list is looked up in the new fragment's view, so the list checked belongs to the
        // picker just opened.
        View picker = fragments.findFragmentById(R.id.drawerPaneRight).getView();
        TestSupport.waitUntil(() -> picker.findViewById(R.id.country_picker_listview) != null);
        ListView again = picker.findViewById(R.id.country_picker_listview);
        assertEquals(3, again.getCount());
        // Position 2 is the third row, which is expected to be jp-1.
        again.performItemClick(null, 2, 0);
        assertEquals("jp-1", activity.getCurrentServer().getId());
        assertEquals("Japan", MainScreenTest.text(activity, R.id.tv_message_bottom_text));
    }

    @Test
    public void recycledRowShowsTheSignalOfItsServer() throws Exception {
        // A copy of the data whose servers.json holds only two servers, with signals "0" and "4".
        server = TestSupport.startServer(TestSupport.dataWith("servers.json",
                "[{\"id\": \"us-1\", \"countryCode\": \"US\", \"signal\": \"0\", \"premium\": false},"
                + " {\"id\": \"de-1\", \"countryCode\": \"DE\", \"signal\": \"4\", \"premium\": false}]"));
        TulingxMainActivity_ activity = MainScreenTest.startMainScreen();
        activity.findViewById(R.id.countryIcon).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.country_picker_listview) != null);
        ListView list = activity.findViewById(R.id.country_picker_listview);

        View row = list.getAdapter().getView(0, null, list);
        // The first row's server has signal "0", which hides the signal icon.
        assertEquals(View.GONE, row.findViewById(R.id.signal_icon).getVisibility());
        // Passing that row back as convertView for position 1 must return the same view, recycled.
        assertEquals(row, list.getAdapter().getView(1, row, list));
        // The adapter has to set the visibility back for a server with a signal; otherwise the
        // recycled row would keep the icon hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.signal_icon).getVisibility());
    }
}
