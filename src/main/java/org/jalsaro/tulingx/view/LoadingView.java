/*
 * A vertical, centred LinearLayout that builds its own children in the constructor: a ProgressBar
 * above a TextView that stays empty until setText gives it a string.
 */
package org.jalsaro.tulingx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with an optional text below it, shown while work is under way.
 */
public class LoadingView extends LinearLayout {
    private final TextView textView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        textView = new TextView(context);
        addView(textView);
    }

    /**
     * Takes a string resource id, not the text itself.
     */
    public void setText(int resId) {
        textView.setText(resId);
    }
}
