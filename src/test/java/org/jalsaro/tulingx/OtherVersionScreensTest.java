/*
 * Tests four screens that run without any server. Each is built straight from its class, its
 * content is checked against string resources, and its back button must finish it. All four tests
 * share text and assertBackFinishes. The share test also drives a ViewPager and checks the slider
 * that tracks it. The desktop test checks how the send button and the separator follow the typed
 * email.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jalsaro.tulingx.activity.ContactActivity_;
import org.jalsaro.tulingx.activity.DesktopActivity_;
import org.jalsaro.tulingx.activity.NoticeActivity_;
import org.jalsaro.tulingx.activity.ShareNewActivity_;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens from other versions, started directly from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertBackFinishes(Activity activity) {
        // Checking first that the activity is still open proves the finish comes from the back
        // click and not from setup.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactScreenShowsTheAddressAndTelegram() {
        ContactActivity_ activity = Robolectric.buildActivity(ContactActivity_.class).setup().get();

        assertEquals(activity.getString(R.string.contact_option), text(activity, R.id.contact_title));
        assertEquals(activity.getString(R.string.contact_email), text(activity, R.id.contact_email));
        assertEquals(activity.getString(R.string.join_tele_hint), text(activity, R.id.joinTelegramBtn));
        assertBackFinishes(activity);
    }

    @Test
    public void shareScreenMovesTheSliderAndShares() {
        ShareNewActivity_ activity = Robolectric.buildActivity(ShareNewActivity_.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.platform_viewpager);
        // One slot is the width of the iOS title, and the slider is expected to sit at the page
        // index times that width.
        float slot = activity.findViewById(R.id.title_ios).getWidth();
        assertEquals(4, pager.getAdapter().getCount());
        // The pager has four platform pages, and page 0 is the iOS one.
        assertEquals(activity.getString(R.string.platform_ios), ((TextView) pager.getChildAt(0)).getText().toString());

        // Tapping the Windows title jumps the pager to page 2, so the slider should sit at 2 ×
        // slot, within half a pixel.
        activity.findViewById(R.id.title_windows).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2 * slot, activity.findViewById(R.id.platform_slider).getTranslationX(), 0.5f);
        // Arrow-scrolling right from page 2 lands on page 3, and the slider follows to 3 × slot.
        // This shows the slider tracks the pager and not only the title taps.
        pager.arrowScroll(ViewPager.FOCUS_RIGHT);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3 * slot, activity.findViewById(R.id.platform_slider).getTranslationX(), 0.5f);

        activity.findViewById(R.id.shareBtn).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT carries a send intent with share_message as
        // its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
        assertBackFinishes(activity);
    }

    @Test
    public void noticeScreenListsTheNotices() {
        NoticeActivity_ activity = Robolectric.buildActivity(NoticeActivity_.class).setup().get();
        ListView list = activity.findViewById(R.id.notice_listview);
        String[] notices = activity.getResources().getStringArray(R.array.notice_items);

        // Every notice string is laid out as a child row, so child i shows notices[i] in resource
        // order.
        assertEquals(notices.length, list.getChildCount());
        for (int i = 0; i < notices.length; i++) {
            assertEquals(notices[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertBackFinishes(activity);
    }

    @Test
    public void desktopScreenEnablesSendOnlyForAnAddress() {
        DesktopActivity_ activity = Robolectric.buildActivity(DesktopActivity_.class).setup().get();
        EditText email = activity.findViewById(R.id.emailInput);
        // Send starts out disabled while the field is empty.
        assertFalse(activity.findViewById(R.id.sendBtn).isEnabled());

        email.setText("me");
        // "me" has no "@", so send stays disabled, while the separator turns selected as soon as
        // the field holds any text.
        assertFalse(activity.findViewById(R.id.sendBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.separator).isSelected());
        email.append("@example.org");
        // Appending "@example.org" gives a full address, which enables send.
        assertTrue(activity.findViewById(R.id.sendBtn).isEnabled());
        email.setText("");
        // Clearing the field turns off both the send button and the separator's selection again.
        assertFalse(activity.findViewById(R.id.sendBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.separator).isSelected());
        assertBackFinishes(activity);
    }
}
