/*
 * Hides a FloatingActionButton while a nested scroll moves content one way and shows it again when
 * the content moves back. The decision rests only on the vertical distance the scrolling view
 * consumed.
 */
package org.jalsaro.tulingx;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class FABScrollBehaviour extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * CoordinatorLayout uses this two-argument constructor when the behaviour is named in layout
     * XML; neither argument is used.
     */
    public FABScrollBehaviour(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Accept every nested scroll
        return true;
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                               final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,dxUnconsumed, dyUnconsumed);
        // Only consumed vertical distance counts: a positive dy hides a visible button, a negative
        // dy shows a hidden one, and zero leaves the button as it is.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // hide() leaves it GONE, and CoordinatorLayout sends no nested scroll to a GONE child
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // The != VISIBLE test also covers the INVISIBLE state that is set after hiding.
            child.show();
        }
    }
}
