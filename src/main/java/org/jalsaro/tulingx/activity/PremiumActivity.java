/*
 * Shows the premium subscription plans as swipeable pages and starts a purchase when a plan's
 * subscribe button is pressed. loadPlans connects the activity to the shared BillingManager and
 * runs PlansLoadTask. That task fetches the plan JSON off the main thread, then on the main thread
 * inflates one page per plan, adds matching indicator dots, fills in the texts and attaches click
 * handlers. The plan view list, currentPosition and the loading view are shared by the activity,
 * the task and the pager listener. setPlansEnabled locks swiping and the current page while a load
 * or purchase runs, and showLoadError or showPlanError hide the loader and unlock them again.
 */
package org.jalsaro.tulingx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import go.tulingx.Tulingx;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.TulingxApp;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.BillingManager;
import org.jalsaro.tulingx.model.PremiumViewPager;
import org.jalsaro.tulingx.model.PurchaseScreen;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;

public class PremiumActivity extends AppCompatActivity implements Application.ActivityLifecycleCallbacks,ComponentCallbacks2,PurchaseScreen {

    LoadingView loadingView;
    TextView featuresTitleView,featureView1,statusText,featureView3,footerText,featureView4;
    FrameLayout headerContainer;
    TextView titleView;
    TextView featureView2;
    ImageView backButton;
    PremiumViewPager planPager;
    LinearLayout dotIndicator;

    /**
     * One inflated page per plan, in the same order as the plans in the response; the pager
     * adapter adds and removes these same objects rather than creating new pages.
     */
    private ArrayList<View> planViews;
    private PlansLoadTask planLoadTask;
    /**
     * Index of the selected page, kept in step by PageChangeListener; it picks which dot is
     * highlighted and which page setPlansEnabled toggles.
     */
    private int currentPosition = 0;
    private PremiumActivity activity;

    private BillingManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The callbacks are registered on the Application, so onActivityResumed fires for every
     * activity in the app, not just this one. The same list object is handed to the task, so pages
     * it adds show up in this activity's planViews.
     */
    void loadPlans() {
        getApplication().registerActivityLifecycleCallbacks(this);
        manager = TulingxApp.getSyncManager();
        manager.setActivity(this);
        activity = this;
        planViews = new ArrayList<View>();
        planLoadTask = new PremiumActivity.PlansLoadTask(this,loadingView,planViews);
        planLoadTask.execute();
    }

    public void showLoadError(int messageCode) {
        if (this.loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // A zero code means hide the loader silently, with no toast.
        if (messageCode != 0) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(messageCode));
        }
        setPlansEnabled(true);
    }

    public void showPlanError(int messageCode) {
        if (this.loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // Unlike showLoadError, a zero code still shows a toast, falling back to the open-VPN hint
        // string.
        if (messageCode == 0) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.premium_open_vpn_hint));
        } else {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(messageCode));
        }
        setPlansEnabled(true);
    }

    private void setPlansEnabled(Boolean enabled) {
        // Does nothing until at least one page exists, so calls made before the plans load leave
        // the UI unchanged. Only the page at currentPosition is toggled; other pages keep their
        // state.
        if (planPager == null || planViews == null || currentPosition < 0 || planViews.size() == 0) {
            return;
        }
        planPager.setCanScroll(enabled);
        planViews.get(currentPosition).setEnabled(enabled);
    }

    void close() {
        this.finish();
    }

    private void applyFonts() {
        // Every page in planViews needs the four TextView ids below, or the cast on a missing view
        // fails, so this must run after the pages are inflated.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-Medium.ttf");
        titleView.setTypeface(myTypeface);

        for (int i=0; i<planViews.size();i++) {
            View view = planViews.get(i);
            ((TextView) view.findViewById(R.id.plan_name)).setTypeface(myTypeface);
            ((TextView) view.findViewById(R.id.plan_month_price)).setTypeface(myTypeface);
            ((TextView) view.findViewById(R.id.plan_save_percentage)).setTypeface(myTypeface);
            ((TextView) view.findViewById(R.id.total_price)).setTypeface(myTypeface);
        }
        featuresTitleView.setTypeface(myTypeface);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the manager's link to this screen once it is no longer visible; onActivityResumed
        // puts it back.
        manager.setActivity(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Re-links the manager to this screen whenever any activity in the app resumes, because
        // the callback ignores its activity argument.
        manager.setActivity(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
    }


    class PlansLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the literal text "null" until a response supplies an id, so a plan is marked
         * current only when its id equals that value.
         */
        private String currentSubscriptionId = "null";
        private LoadingView loadingView;
        private ArrayList<View> planViews;
        private JSONArray planArray;
        private PremiumActivity activity;

        PlansLoadTask(PremiumActivity activity, LoadingView loadingView, ArrayList<View> planViews) {
            this.loadingView = loadingView;
            this.planViews = planViews;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            setPlansEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Runs on a background thread; a null result returns false before any parsing.
            Tulingx.PostResult res = AccountService.fetchPlans();
            if (res == null || activity == null) {
                return false;
            }

            String jsonStr = new String(res.getResult());

            if (jsonStr == null) return false;


            try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            // Status is read as a string, so only the exact text "200" counts as success.
            if(!jsonObj.getString("status").equals("200")) {
                    return false;
            }

            // info and plans are themselves JSON strings and are parsed a second time.
            JSONObject infoObj = new JSONObject(jsonObj.getString("info"));

            currentSubscriptionId = infoObj.getString("subscriptionId");
            planArray = new JSONArray(infoObj.getString("plans"));

            return true;
                }catch(JSONException e) {
                    e.printStackTrace();
                }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            this.populatePlans(success);
        }

        protected void populatePlans(Boolean success) {

            // Using the data to populate the view;
            LayoutInflater inflater = getLayoutInflater();

            int i=0;

            // The planArray null check covers both a failed fetch and a failed parse, leaving the
            // pager empty.
            while(planArray != null && i < planArray.length()) {
                View planView = inflater.inflate(R.layout.plan_month_layout, null);
                TextView textView = (TextView) planView.findViewById(R.id.save_money);
                // The save_money text is drawn struck through on every page.
                textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                PremiumActivity.this.planViews.add(planView);
                i++;
            }

            // Adds one dot per page, highlighting the one at currentPosition, which starts at 0.
            for(i=0;i<PremiumActivity.this.planViews.size();i++) {
                ImageView dotIcon = new ImageView(this.activity);

                if(i==currentPosition) {
                    dotIcon.setImageResource(R.drawable.dot_now);
                }
                else {
                    dotIcon.setImageResource(R.drawable.dot);
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                if(i>0) {
                    // Every dot after the first gets a 20 px left margin (layout margins are in
                    // pixels).
                    lp.leftMargin=15 + 5;
                }

                dotIcon.setLayoutParams(lp);

                dotIndicator.addView(dotIcon);
            }

            // Fonts are set here because the pages have just been inflated.
            applyFonts();

            PagerAdapter pagerAdapter = new PagerAdapter() {

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Pages are keyed by the View itself, because instantiateItem returns the view
                    // it added.
                    return (view == object);
                }

                @Override
                public int getCount() {
                    return PremiumActivity.this.planViews.size();
                }

                // The view is removed from the pager but stays in planViews, so instantiateItem
                // can add the same object again later.
                @Override
                public void destroyItem(View container, int position, Object object) {
                    ((PremiumViewPager) container).removeView(PremiumActivity.this.planViews.get(position));
                }

                @Override
                public Object instantiateItem(View container, int position) {
                    ((PremiumViewPager) container).addView(PremiumActivity.this.planViews.get(position));
                    return PremiumActivity.this.planViews.get(position);
                }
            };

            planPager.setAdapter(pagerAdapter);
            planPager.setCurrentItem(0);
            // Selecting a page from here on moves the highlighted dot and currentPosition.
            planPager.addOnPageChangeListener(new PageChangeListener());


            try {
                    // Bound by both the plan count and the page count, so a mismatch cannot index
                    // past either list.
                    for(i=0;planArray != null && i<planArray.length() && i<planViews.size();i++) {
                        final JSONObject plan = (JSONObject) planArray.get(i);
                        ((TextView) planViews.get(i).findViewById(R.id.plan_name)).setText(plan.get("Name").toString());
                        ((TextView) planViews.get(i).findViewById(R.id.save_money)).setText(plan.get("Save Money").toString());
                        ((TextView) planViews.get(i).findViewById(R.id.plan_save_percentage)).setText(plan.get("Save Percentage").toString());
                        ((TextView) planViews.get(i).findViewById(R.id.total_price)).setText(plan.get("Total Price").toString());

                        // The first character is shown on its own and the rest separately, e.g.
                        // "$9.99" becomes "$" and "9.99"; an empty value would throw here, and
                        // that exception is not a JSONException.
                        String mp = plan.get("Month Price").toString();
                        ((TextView) planViews.get(i).findViewById(R.id.plan_month_price_pre)).setText(mp.substring(0,1));
                        ((TextView) planViews.get(i).findViewById(R.id.plan_month_price)).setText(mp.substring(1));

                        // The plan matching the current subscription gets the selected button
                        // background and no click listener; a match needs the JSON value to be a
                        // string equal to currentSubscriptionId.
                        if(plan.get("subscriptionId").equals(currentSubscriptionId)) {
                            ((Button) planViews.get(i).findViewById(R.id.plan_subscribe)).setBackgroundResource(R.drawable.subscribe_button_select);
                        }
                        else {
                            ((Button) planViews.get(i).findViewById(R.id.plan_subscribe)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The checks run in order: no subscription support shows an
                                    // error, no session token opens sign-in, and only otherwise
                                    // does a purchase start.
                                    if (!manager.areSubscriptionsSupported2()) {
                                        ToastUtils.showToast(PremiumActivity.this.getApplicationContext(), getResources().getString(R.string.premium_plan_error_hint));
                                    } else if (AccountService.getSessionToken(activity).equals("")) {
                                        Intent intent = new Intent(activity, SigninActivity.class);
                                        startActivity(intent);
                                    } else if (manager != null) {
                                        // Locks the pager and shows the loader while the purchase
                                        // runs; showLoadError or showPlanError undo both.
                                        setPlansEnabled(false);
                                        PremiumActivity.this.loadingView.setVisibility(View.VISIBLE);
                                        try {
                                            // Passes the new plan's id together with the current
                                            // subscription id.
                                            manager.startPurchase(plan.get("subscriptionId").toString(), currentSubscriptionId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // Runs whether or not any plans loaded, so the loader never stays visible after the
            // task ends.
            loadingView.setVisibility(View.GONE);
            setPlansEnabled(true);

        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }


        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Stored first so setPlansEnabled acts on the newly shown page.
            currentPosition=position;

            for(int i = 0; i< dotIndicator.getChildCount();i++) {
                ImageView dotIcon = (ImageView) dotIndicator.getChildAt(i);

                if(i==position) {
                    dotIcon.setImageResource(R.drawable.dot_now);
                }
                else {
                    dotIcon.setImageResource(R.drawable.dot);
                }
            }
        }
    }
}
