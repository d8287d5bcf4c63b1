/*
 * Robolectric tests of the About screen, opened through an intent that carries newVersion and
 * currentVersion extras. The first test checks the read-only version fields and the device id
 * shown without underscores. It also checks the toast the group button gives while the VPN is off,
 * and that the upgrade button leads to SigninActivity. The second test starts the real VPN service
 * first and checks that the button turns into a link.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.jalsaro.tulingx.activity.AboutActivity_;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.model.DeviceIdProvider;
import org.jalsaro.tulingx.vpn.Service;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The About screen shows both versions and the device id, offers the upgrade only when the
 * versions differ, and links the Telegram group only while the VPN runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * setup creates, starts and resumes the activity with the extras already in its intent, so the
     * views are filled before the asserts.
     */
    private static AboutActivity_ open(String newVersion, String currentVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity_.class)
                .putExtra("newVersion", newVersion).putExtra("currentVersion", currentVersion);
        return Robolectric.buildActivity(AboutActivity_.class, intent).setup().get();
    }

    @Test
    public void newerVersionOffersUpgradeAndTelegramHintWhileVpnIsOff() {
        AboutActivity_ about = open("1.2", "1.0");

        EditText current = about.findViewById(R.id.current_version);
        assertEquals("1.0", current.getText().toString());
        // A null key listener means the field takes no typing.
        assertNull(current.getKeyListener());
        assertEquals("1.2", ((EditText) about.findViewById(R.id.new_version)).getText().toString());
        // The screen shows the id with every underscore removed, so the expected value strips them
        // the same way.
        assertEquals(DeviceIdProvider.getDeviceId(about).replaceAll("_", ""), ((EditText) about.findViewById(R.id.device_id)).getText().toString());

        TextView telegram = about.findViewById(R.id.joinTelegramBtn);
        assertEquals(about.getString(R.string.join_tele_hint), telegram.getText().toString());
        telegram.performClick();
        assertEquals(about.getString(R.string.open_vpn_hint), ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.upgradeBtn).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sameVersionHidesUpgradeAndRunningVpnLinksTelegram() {
        // The service's tunnel thread is real, so the test waits for isRunning to turn true before
        // opening the screen.
        Service service = Robolectric.buildService(Service.class).create().startCommand(0, 1).get();
        TestSupport.waitUntil(() -> Service.isRunning(service));
        try {
            AboutActivity_ about = open("1.0", "1.0");

            assertEquals(View.GONE, about.findViewById(R.id.upgradeBtn).getVisibility());
            CharSequence telegram = ((TextView) about.findViewById(R.id.joinTelegramBtn)).getText();
            // Exactly one URLSpan means the button's text became a single link.
            assertTrue(((Spanned) telegram).getSpans(0, telegram.length(), URLSpan.class).length == 1);
        } finally {
            // Clearing keepRunning and waiting for isRunning to turn false ends the tunnel thread,
            // so later tests find the service stopped.
            Service.keepRunning = false;
            TestSupport.waitUntil(() -> !Service.isRunning(service));
        }
    }
}
