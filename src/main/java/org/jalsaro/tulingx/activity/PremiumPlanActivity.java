/*
 * Shows the premium subscription plans and starts a purchase. loadPlans sets the weekly card as
 * the selection, applies the font and starts PlanLoadTask. That task disables the cards and shows
 * the spinner, then on a background thread fetches and parses the plan prices and has the activity
 * create its BillingManager. Back on the UI thread it writes the prices and re-enables the cards,
 * or shows an error toast. startPurchase relies on that BillingManager, so it needs a finished
 * load, and selectedCard drives only the highlight drawn by the select methods.
 */
package org.jalsaro.tulingx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import go.tulingx.Tulingx;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.BillingManager;
import org.jalsaro.tulingx.model.PurchaseScreen;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;

/**
 * The PurchaseScreen methods showLoadError and showPlanError let the purchase flow hide the
 * spinner, re-enable the cards and report a message.
 */
public class PremiumPlanActivity extends AppCompatActivity
    implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, PurchaseScreen
{
    // Loads the plan prices from the server and fills the price views.
    class PlanLoadTask extends AsyncTask
    {

        /**
         * fetchPlans sets these on the background thread and showPlans reads them on the UI
         * thread; AsyncTask makes the background writes visible before onPostExecute runs.
         */
        private String weeklyPlan;
        private String monthlyPlan;
        private String annualPlan;
        private LoadingView loadingView;
        private TextView weeklyView;
        private TextView monthlyView;
        private TextView annualView;
        private PremiumPlanActivity owner;

        /**
         * The raw AsyncTask signature forwards to the typed fetchPlans; the cast holds only
         * because loadPlans executes the task with a Void array.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchPlans((Void[])params);
        }

        /**
         * The cast to Boolean is safe because every branch of fetchPlans assigns a non-null
         * Boolean.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            showPlans((Boolean)result);
        }

        PlanLoadTask(PremiumPlanActivity owner, LoadingView loadingView, TextView weeklyView, TextView monthlyView, TextView annualView)
        {
            this.loadingView = loadingView;
            this.weeklyView = weeklyView;
            this.monthlyView = monthlyView;
            this.annualView = annualView;
            this.owner = owner;
        }

        /**
         * Runs on the UI thread before doInBackground, so no card or the subscribe button can be
         * tapped while the prices are loading.
         */
        @Override
        protected void onPreExecute()
        {
            setCardsEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Returns false when there is no result, no owner, or a status other than the string
         * "200". For example, a response whose status is "404" returns false and leaves the price
         * fields null.
         */
        protected Boolean fetchPlans(Void... params)
        {
            Tulingx.PostResult result = AccountService.fetchPlanInfo();
            Boolean loaded;
            if(result != null && owner != null)
            {
                String text = new String(result.getResult());
                if(text == null)
                {
                    loaded = false;
                } else
                {
                    try
                    {
                        JSONObject response = new JSONObject(text);
                        if(!response.getString("status").equals("200"))
                        {
                            loaded = false;
                        } else
                        {
                            // The "info" value is itself a JSON text, so it is parsed a second
                            // time before the "plan" object is read, and each of the three keys
                            // must be present.
                            JSONObject plan = new JSONObject(response.getString("info")).getJSONObject("plan");
                            weeklyPlan = plan.getString("Weekly Plan");
                            monthlyPlan = plan.getString("Monthly Plan");
                            annualPlan = plan.getString("Annually Plan");
                            // The billing manager is created only after the prices have parsed,
                            // and this runs on the background thread.
                            owner.createPurchaseManager();
                            loaded = true;
                        }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                        loaded = true;
                    }
                }
            } else
            {
                loaded = false;
            }
            return loaded;
        }

        /**
         * On failure the spinner is hidden but the cards stay disabled from onPreExecute, so no
         * plan can be chosen or bought after a failed load.
         */
        protected void showPlans(Boolean loaded)
        {
            if(loaded)
            {
                weeklyView.setText(weeklyPlan);
                monthlyView.setText(monthlyPlan);
                annualView.setText(annualPlan);
                loadingView.setVisibility(View.GONE);
                setCardsEnabled(true);
            } else
            {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.premium_plan_error_hint));
                loadingView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Null until a plan load parses successfully.
     */
    private BillingManager purchaseManager;
    /**
     * None of these views is assigned in this class, and applyTypeface, setCardsEnabled and the
     * select methods dereference them, so they must be bound before loadPlans runs.
     */
    ImageView backButton;
    TextView weeklyLabelView;
    TextView weeklyPriceView;
    TextView monthlyLabelView;
    TextView monthlyPriceView;
    TextView annualLabelView;
    TextView annualPriceView;
    TextView featuresTitleView;
    TextView featureView1;
    TextView featureView2;
    TextView featureView3;
    TextView featureView4;
    LoadingView loadingView;
    Button subscribeButton;
    /**
     * Stays null until loadPlans sets it to weeklyCard, and the select methods dereference it
     * first.
     */
    private FrameLayout selectedCard;
    private PlanLoadTask loadTask;
    FrameLayout weeklyCard;
    FrameLayout monthlyCard;
    FrameLayout annualCard;
    TextView titleView;

    public PremiumPlanActivity()
    {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public void onTrimMemory(int level)
    {
    }

    /**
     * The checks run in order: a toast if subscriptions are unsupported, then the sign-in screen
     * if the stored token is empty, and only then the purchase. The SKU sent is the same fixed
     * string whatever card is selected.
     */
    void startPurchase()
    {
        if(purchaseManager.areSubscriptionsSupported2() ^ true)
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.premium_plan_error_hint));
        else
        if(AccountService.getUserToken(this).equals(""))
            startActivity(new Intent(this, SigninActivity.class));
        else
        if(purchaseManager != null)
        {
            setCardsEnabled(Boolean.valueOf(false));
            // 0 is View.VISIBLE.
            loadingView.setVisibility(0);
            purchaseManager.startPurchase("YOUR_PREMIUM_SKU", null);
        }
    }

    /**
     * The views must already be bound, because applyTypeface and the task's onPreExecute use them
     * at once.
     */
    void loadPlans()
    {
        getApplication().registerActivityLifecycleCallbacks(this);
        selectedCard = weeklyCard;
        applyTypeface();
        loadTask = new PlanLoadTask(this, loadingView, weeklyPriceView, monthlyPriceView, annualPriceView);
        loadTask.execute(new Void[0]);
    }

    private void createPurchaseManager()
    {
        purchaseManager = new BillingManager(this, false);
        purchaseManager.setActivity(this);
    }

    @Override
    public void showLoadError(int msgId)
    {
        showPlanError(msgId);
    }

    /**
     * A msgId of 0 falls back to the generic plan error hint.
     */
    @Override
    public void showPlanError(int msgId)
    {
        loadingView.setVisibility(View.GONE);
        setCardsEnabled(true);
        ToastUtils.show(getApplicationContext(), getResources().getString(msgId == 0 ? R.string.premium_plan_error_hint : msgId));
    }

    /**
     * The Boolean is unboxed, so a null argument throws a NullPointerException.
     */
    private void setCardsEnabled(Boolean enabled)
    {
        if(enabled)
        {
            weeklyCard.setClickable(true);
            monthlyCard.setClickable(true);
            annualCard.setClickable(true);
            subscribeButton.setEnabled(true);
        } else
        {
            weeklyCard.setClickable(false);
            monthlyCard.setClickable(false);
            annualCard.setClickable(false);
            subscribeButton.setEnabled(false);
        }
    }

    /**
     * Resets the old card's background before highlighting the new one, so exactly one card looks
     * selected, and choosing the current card again leaves it highlighted.
     */
    void selectWeekly()
    {
        selectedCard.setBackgroundResource(R.drawable.premium_plan_bg);
        selectedCard = weeklyCard;
        selectedCard.setBackgroundResource(R.drawable.premium_plan_select_bg);
    }

    void selectMonthly()
    {
        selectedCard.setBackgroundResource(R.drawable.premium_plan_bg);
        selectedCard = monthlyCard;
        selectedCard.setBackgroundResource(R.drawable.premium_plan_select_bg);
    }

    void selectAnnual()
    {
        selectedCard.setBackgroundResource(R.drawable.premium_plan_bg);
        selectedCard = annualCard;
        selectedCard.setBackgroundResource(R.drawable.premium_plan_select_bg);
    }

    void closeActivity()
    {
        finish();
    }

    private void applyTypeface()
    {
        // The font is loaded from assets on every call, and createFromAsset throws if the asset is
        // missing.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-Medium.ttf");
        titleView.setTypeface(typeface);
        weeklyLabelView.setTypeface(typeface);
        weeklyPriceView.setTypeface(typeface);
        monthlyLabelView.setTypeface(typeface);
        monthlyPriceView.setTypeface(typeface);
        annualLabelView.setTypeface(typeface);
        annualPriceView.setTypeface(typeface);
        featuresTitleView.setTypeface(typeface);
        featureView1.setTypeface(typeface);
        featureView2.setTypeface(typeface);
        featureView3.setTypeface(typeface);
        featureView4.setTypeface(typeface);
    }

}
