/*
 * Robolectric tests drive the feedback screen end to end. `send` builds the activity, ticks list
 * rows, fills in the text and email, submits, and returns once a toast appears. One test runs
 * against an ApiServer started through TestSupport and reads back what it received. The other runs
 * with no server, so the submit fails. The `server` field is shared with the @After hook, which
 * stops whatever server the test started.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;

import org.jalsaro.tulingx.activity.FeedbackActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * The feedback screen sends the checked items, text, email and version as one string.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private ApiServer server;

    @After
    public void stopServer() {
        // The field is null when a test never started a server, as in failedSendKeepsTheScreen.
        if (server != null) {
            server.stop();
        }
    }

    /** Builds the screen, ticks the rows at the given positions, fills the fields and sends. */
    private static FeedbackActivity send(String text, String email, int... rows) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The feedback list must hold exactly five options, and the row positions passed to send
        // index into it.
        assertEquals(5, list.getAdapter().getItemCount());
        for (int row : rows) {
            // Scrolling and then idling the main looper for 100 ms lets the RecyclerView bind the
            // row. findViewHolderForAdapterPosition yields null for a position with no bound
            // holder.
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.check_list).performClick();
        }
        ((EditText) activity.findViewById(R.id.feedback_text)).setText(text);
        ((EditText) activity.findViewById(R.id.feedback_email_text)).setText(email);
        // Clearing old toasts means the wait below ends only on the toast raised by this submit.
        ShadowToast.reset();
        activity.findViewById(R.id.feedback_submit).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        server = TestSupport.startServer();
        // Row 1 is ticked and unticked again, so only rows 0 and 3 go out.
        FeedbackActivity activity = send("Slow at night", "me@example.org", 0, 1, 3, 1);

        // The checked option texts are joined with "$$$", then "^^^" goes before the text, the
        // email and the app version. For example, rows 0 and 3 plus "Slow at night" give the
        // single string below.
        assertEquals(Arrays.asList("The connection is slow$$$The app crashes$$$^^^Slow at night^^^me@example.org^^^1.0"),
                server.feedback());
        assertEquals(activity.getString(R.string.feedback_submit_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSendKeepsTheScreen() {
        // No server is started, so the submit fails, even though one row is ticked and the email
        // is empty.
        FeedbackActivity activity = send("No server", "", 2);

        assertEquals(activity.getString(R.string.feedback_submit_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.feedback_submit).isEnabled());
        assertEquals("No server", ((EditText) activity.findViewById(R.id.feedback_text)).getText().toString());
    }
}
