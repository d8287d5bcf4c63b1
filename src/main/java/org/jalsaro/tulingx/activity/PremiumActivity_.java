/*
 * Subclass of PremiumPlanActivity that runs fullscreen on the activity_premium layout and binds
 * that layout's views into inherited fields. During onCreate, this activity's androidannotations
 * notifier is made current and this activity is registered with it. The superclass then
 * initializes, the prior notifier is restored and the layout is set. Each setContentView overload
 * notifies the listener, so onViewChanged finds the three plan cards with their labels and prices,
 * the feature texts, the loading view and the buttons. It attaches click handlers that call into
 * the superclass and finally calls loadPlans().
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.view.LoadingView;

public final class PremiumActivity_
    extends PremiumPlanActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * This activity's own notifier: setFullscreen registers this activity on it, and
     * notifyViewChanged delivers the content to onViewChanged.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Use this activity's notifier while the superclass initializes, then restore the previous one
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        // Registration must happen while viewHelper is current, which is why this call sits
        // between the two replaceNotifier calls.
        setFullscreen(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Inflating this layout fires onViewChanged before onCreate returns.
        setContentView(R.layout.activity_premium);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The return type is inferred from the caller's cast, so each cast in onViewChanged states
        // which view type is expected for that id.
        return findViewById(id);
    }

    private void setFullscreen(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the content is in place. Calling any of them again
        // reruns onViewChanged, rebinding every field and calling loadPlans once more.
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
        // Bindings go by id. Any id absent from the layout leaves its field null.
        weeklyCard = (FrameLayout) finder.internalFindViewById(R.id.planOne);
        monthlyCard = (FrameLayout) finder.internalFindViewById(R.id.planTwo);
        annualCard = (FrameLayout) finder.internalFindViewById(R.id.planThree);
        backButton = (ImageView) finder.internalFindViewById(R.id.backBtn);
        titleView = (TextView) finder.internalFindViewById(R.id.premiumTitle);
        weeklyLabelView = (TextView) finder.internalFindViewById(R.id.planOne_time);
        weeklyPriceView = (TextView) finder.internalFindViewById(R.id.planOne_price);
        monthlyLabelView = (TextView) finder.internalFindViewById(R.id.planTwo_time);
        monthlyPriceView = (TextView) finder.internalFindViewById(R.id.planTwo_price);
        annualLabelView = (TextView) finder.internalFindViewById(R.id.planThree_time);
        annualPriceView = (TextView) finder.internalFindViewById(R.id.planThree_price);
        featuresTitleView = (TextView) finder.internalFindViewById(R.id.premium_features_title);
        featureView1 = (TextView) finder.internalFindViewById(R.id.premium_features_unlimited_bandwidth);
        featureView2 = (TextView) finder.internalFindViewById(R.id.premium_features_fast_connection);
        featureView3 = (TextView) finder.internalFindViewById(R.id.premium_features_no_limit);
        featureView4 = (TextView) finder.internalFindViewById(R.id.premium_features_pc);
        loadingView = (LoadingView) finder.internalFindViewById(R.id.premium_loadingView);
        subscribeButton = (Button) finder.internalFindViewById(R.id.premium_submit);
        // Each handler is attached only when its view exists, and each delegates to a superclass
        // method, so purchase and plan-selection behaviour lives there.
        if (subscribeButton!= null) {
            subscribeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.startPurchase();
                }

            });
        }
        // The cards planOne, planTwo and planThree map to selectWeekly, selectMonthly and
        // selectAnnual respectively.
        if (weeklyCard!= null) {
            weeklyCard.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.selectWeekly();
                }

            });
        }
        if (monthlyCard!= null) {
            monthlyCard.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.selectMonthly();
                }

            });
        }
        if (annualCard!= null) {
            annualCard.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.selectAnnual();
                }

            });
        }
        if (backButton!= null) {
            backButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.closeActivity();
                }

            });
        }
        // Runs after every binding and listener above is set, so loading can update any of these
        // views.
        loadPlans();
    }

}
