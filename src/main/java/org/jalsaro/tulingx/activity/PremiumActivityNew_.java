/*
 * Subclass of PremiumActivity that makes the window fullscreen, inflates activity_premium_new and
 * binds the layout's views into inherited fields through the androidannotations view-change
 * notifier. onCreate makes this activity's notifier current and registers this activity with it.
 * It then lets the superclass initialize, restores the previous notifier and sets the content
 * view. Every setContentView overload fires onViewChanged, which looks up the views, wires the
 * back button to close() and calls loadPlans().
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.PremiumViewPager;
import org.jalsaro.tulingx.view.LoadingView;

public final class PremiumActivityNew_
    extends PremiumActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity's registration from setFullscreen. Each setContentView override calls
     * notifyViewChanged on it to run onViewChanged.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Use this activity's notifier while the superclass initializes, then restore the previous one
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        // Must run while viewHelper is the current notifier so the registration lands on it. It
        // also comes before any content is set, so the fullscreen flag is in place first.
        setFullscreen(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Inflating here triggers onViewChanged through the override below, so the fields are
        // bound and loadPlans has run before onCreate returns.
        setContentView(R.layout.activity_premium_new);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // A mismatched target type fails with ClassCastException at the caller.
        return findViewById(id);
    }

    private void setFullscreen(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the parent has installed the content, so lookups see the new
        // hierarchy. Calling setContentView again rebinds every field and calls loadPlans again.
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        titleView = ((TextView) finder.internalFindViewById(R.id.premiumTitle));
        statusText = ((TextView) finder.internalFindViewById(R.id.premium_free_trial_pre_hint));
        footerText = ((TextView) finder.internalFindViewById(R.id.premium_free_trial_post_hint));
        featuresTitleView = ((TextView) finder.internalFindViewById(R.id.premium_features_title));
        featureView1 = ((TextView) finder.internalFindViewById(R.id.premium_features_unlimited_bandwidth));
        featureView2 = ((TextView) finder.internalFindViewById(R.id.premium_features_fast_connection));
        featureView3 = ((TextView) finder.internalFindViewById(R.id.premium_features_no_limit));
        featureView4 = ((TextView) finder.internalFindViewById(R.id.premium_features_pc));
        headerContainer = ((FrameLayout) finder.internalFindViewById(R.id.planThree));
        backButton = ((ImageView) finder.internalFindViewById(R.id.backBtn));
        planPager = ((PremiumViewPager) finder.internalFindViewById(R.id.plan_viewPager));
        loadingView = ((LoadingView) finder.internalFindViewById(R.id.premium_loadingView));
        dotIndicator = ((LinearLayout) finder.internalFindViewById(R.id.dot_container));
        // Null when the layout has no backBtn; in that case no close handler is attached.
        if (backButton!= null) {
            backButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivityNew_.this.close();
                }

            });
        }
        // Called last so the plan loading finds every field above already bound.
        loadPlans();

    }

}
