/*
 * ViewPager whose swiping can be switched off. When canScroll is false, both touch methods return
 * false, so the pager neither intercepts nor handles touches and its children still receive them.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PremiumViewPager extends ViewPager {
    /**
     * Read on every touch event, so a change made directly or through setCanScroll takes effect
     * from the next touch.
     */
    public boolean canScroll = true;

    public PremiumViewPager(Context context) {
        this(context, null);
    }

    public PremiumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }
}
