/*
 * Robolectric tests that use FeedbackActivity as a host. The first shows a MessageDialogFragment
 * built from a title resource and a message text, and checks its AlertDialog until OK dismisses it
 * and removes the fragment. The second builds a CoordinatorLayout by hand, with tall scrolling
 * text and a FloatingActionButton driven by FABScrollBehaviour. It then drags the content and
 * checks that the button hides on scroll down and comes back on scroll up.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.jalsaro.tulingx.activity.FeedbackActivity;
import org.jalsaro.tulingx.fragment.MessageDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The message dialog, and the button that hides while the content scrolls down.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogAndFabTest {

    @Test
    public void messageDialogShowsTitleAndMessageUntilOk() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        MessageDialogFragment.newInstance(R.string.error_update, "Disk full").show(fragments, "message");
        // show commits a fragment transaction, so the main looper is idled before the dialog
        // exists to be fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_update), shadowOf(dialog).getTitle().toString());
        assertEquals("Disk full", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal and fragment removal are also posted, so the looper is idled again before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(fragments.findFragmentByTag("message"));
    }

    /** Drags a finger over the view from one height to another. */
    private static void drag(View view, int fromY, int toY) {
        // All events share one down time: DOWN at fromY, five MOVEs at even steps 10 ms apart,
        // then UP at toY after 60 ms.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * step, MotionEvent.ACTION_MOVE, 50,
                    fromY + (toY - fromY) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, 50, toY, 0));
        // Idling a full second lets the button's hide or show and any fling finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void scrollingDownHidesTheButtonAndUpShowsIt() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        NestedScrollView scroll = new NestedScrollView(activity);
        TextView longText = new TextView(activity);
        // 5000 px of text is taller than the screen, so the view can actually scroll.
        longText.setHeight(5000);
        scroll.addView(longText);
        coordinator.addView(scroll, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FloatingActionButton fab = new FloatingActionButton(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The behaviour is attached through the layout params, so the coordinator passes nested
        // scroll events to it.
        params.setBehavior(new FABScrollBehaviour(activity, null));
        coordinator.addView(fab, params);
        activity.setContentView(coordinator);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fab.getVisibility());

        // Moving the finger up from 400 to 100 scrolls the content down, which must hide the
        // button.
        drag(scroll, 400, 100);
        assertTrue(scroll.getScrollY() > 0);
        assertTrue(fab.getVisibility() != View.VISIBLE);

        // Dragging back down by 200 px scrolls up and must bring the button back.
        drag(scroll, 100, 300);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
