/*
 * Tests the premium plan screens, the purchase sync run by the main and sign-in screens, and the
 * restart prompt. Accounts are made through ServerApi, and purchases go into the StandInStore
 * billing store and the ApiServer's registry. PurchaseRecord rows live in the default Realm. The
 * @After hook empties all three, so every test starts from the same state. open waits for each
 * plan screen's loading view to hide, and pages maps the pager's child views by plan name, so
 * lookups do not depend on child order.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.jalsaro.tulingx.activity.PremiumActivityNew_;
import org.jalsaro.tulingx.activity.PremiumActivity_;
import org.jalsaro.tulingx.activity.PremiumRestartActivity;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.PlanInfo;
import org.jalsaro.tulingx.model.PremiumViewPager;
import org.jalsaro.tulingx.model.PurchaseRecord;
import org.jalsaro.tulingx.model.ServerApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * The plan screens, the purchases sync and the restart prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private ApiServer server;

    @After
    public void reset() {
        // The field stays null in tests that open a plan screen before starting a server, and the
        // restart test never sets it.
        if (server != null) {
            server.stop();
        }
        // Purchases and local records would otherwise outlive a test, and the sync test relies on
        // starting from an empty record set.
        StandInStore.clearPurchases();
        RealmResults<PurchaseRecord> records = Realm.getDefaultInstance().where(PurchaseRecord.class).findAll();
        for (int i = 0; i < records.size(); i++) {
            records.get(i).deleteFromRealm();
        }
    }

    /** Signs up and in as SigninActivity does. */
    private static void signIn(String email) {
        // The same fixed password is used for both calls, so sign-in matches what sign-up stored.
        ServerApi.signUp(email, "pw-1234");
        ServerApi.signIn(email, "pw-1234");
        ServerApi.saveEmail(RuntimeEnvironment.getApplication(), email);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Each plan screen hides its loading view once loading has ended, which is also the case
        // with a down server, as the first steps of the first two tests show.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.premium_loadingView).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records which drawable resource a drawable was created from. Comparing those
        // ids checks backgrounds and dots without looking at pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int dot(LinearLayout dots, int index) {
        return resId(((ImageView) dots.getChildAt(index)).getDrawable());
    }

    /** The pager's pages by plan name. */
    private static Map<String, View> pages(PremiumViewPager pager) {
        Map<String, View> pages = new HashMap<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are keyed by their shown plan_name, so two pages with the same name would
            // leave only the later one in the map.
            pages.put(text(pager.getChildAt(i), R.id.plan_name), pager.getChildAt(i));
        }
        return pages;
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // The JSON carries only product id, token, time and purchase state 0, and the signature is
        // the fixed "sig".
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0}", "sig");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plansFillThePagerAndSubscribeEndsUnpaid() throws Exception {
        // With no server running, the screen ends up with an empty pager and no page dots.
        PremiumActivityNew_ down = open(PremiumActivityNew_.class);
        assertEquals(0, ((PremiumViewPager) down.findViewById(R.id.plan_viewPager)).getAdapter().getCount());
        assertEquals(0, ((LinearLayout) down.findViewById(R.id.dot_container)).getChildCount());

        server = TestSupport.startServer();
        PremiumActivityNew_ guest = open(PremiumActivityNew_.class);
        PremiumViewPager pager = guest.findViewById(R.id.plan_viewPager);
        LinearLayout dots = guest.findViewById(R.id.dot_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // There is one dot per plan, and the first is marked as current.
        assertEquals(R.drawable.dot_now, dot(dots, 0));
        // The page shows its Subscribe button whole.
        View weeklyButton = pages(pager).get("Weekly Plan").findViewById(R.id.plan_subscribe);
        assertTrue(weeklyButton.getHeight() >= weeklyButton.getMinimumHeight());
        pager.setCurrentItem(1);
        // Waiting for three children ensures every page is attached before pages maps them.
        TestSupport.waitUntil(() -> pager.getChildCount() == 3);
        // The current dot follows the page: dot 0 goes back to dot, and dot 1 becomes dot_now.
        assertEquals(R.drawable.dot, dot(dots, 0));
        assertEquals(R.drawable.dot_now, dot(dots, 1));
        View annual = pages(pager).get("Annually Plan");
        assertEquals("$", text(annual, R.id.plan_month_price_pre));
        assertEquals("3.99", text(annual, R.id.plan_month_price));
        // 47.99 over 12 months is 3.9991, and the monthly figure shows 3.99, with the "$" kept in
        // its own view.
        assertEquals("$47.99", text(annual, R.id.total_price));
        annual.findViewById(R.id.plan_subscribe).performClick();
        // A guest tapping Subscribe is sent to SigninActivity.
        assertEquals(SigninActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        signIn("plans@example.org");
        server.registerPurchase("tulingx_monthly", "token-m");
        // Once the token is registered on the server, the app's verification accepts it, so the
        // next screen treats monthly as the plan already owned.
        assertTrue(AccountService.verifyPurchase("tulingx_monthly", "token-m", guest.getPackageName()));
        PremiumActivityNew_ member = open(PremiumActivityNew_.class);
        PremiumViewPager memberPager = member.findViewById(R.id.plan_viewPager);
        Map<String, View> memberPages = pages(memberPager);
        View monthlyButton = memberPages.get("Monthly Plan").findViewById(R.id.plan_subscribe);
        // The owned plan's button shows the selected background and has no click listener, so
        // tapping it does nothing.
        assertEquals(R.drawable.subscribe_button_select, resId(monthlyButton.getBackground()));
        assertFalse(monthlyButton.hasOnClickListeners());
        memberPages.get("Weekly Plan").findViewById(R.id.plan_subscribe).performClick();
        // While billing runs, the loading view shows and the pager's canScroll flag is off, so
        // pages cannot be swiped mid-purchase.
        assertEquals(View.VISIBLE, member.findViewById(R.id.premium_loadingView).getVisibility());
        assertFalse(memberPager.canScroll);
        // This billing attempt ends in the premium_billing_erro_hint toast. Afterwards the loading
        // view hides, scrolling returns and no activity is started.
        TestSupport.waitUntil(() -> member.getString(R.string.premium_billing_erro_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, member.findViewById(R.id.premium_loadingView).getVisibility());
        assertTrue(memberPager.canScroll);
        assertTrue(memberPages.get("Weekly Plan").isEnabled());
        assertNull(shadowOf(member).getNextStartedActivity());
    }

    @Test
    public void olderPlanScreenShowsPricesMovesTheHighlightAndSubscribes() throws Exception {
        PremiumActivity_ down = open(PremiumActivity_.class);
        // With no server, the older screen reports premium_plan_error_hint as a toast.
        assertEquals(down.getString(R.string.premium_plan_error_hint), ShadowToast.getTextOfLatestToast());

        server = TestSupport.startServer();
        PremiumActivity_ screen = open(PremiumActivity_.class);
        View weekly = screen.findViewById(R.id.planOne);
        View monthly = screen.findViewById(R.id.planTwo);
        View annual = screen.findViewById(R.id.planThree);
        View subscribe = screen.findViewById(R.id.premium_submit);
        assertEquals("$1.99", text(weekly, R.id.planOne_price));
        assertEquals("$5.99", text(monthly, R.id.planTwo_price));
        assertEquals("$47.99", text(annual, R.id.planThree_price));
        assertTrue(monthly.isClickable());
        assertTrue(subscribe.isEnabled());
        // Tapping monthly and then annual leaves only the last tap highlighted: annual gets
        // premium_plan_select_bg, and the other two get the plain background.
        monthly.performClick();
        annual.performClick();
        assertEquals(R.drawable.premium_plan_select_bg, resId(annual.getBackground()));
        assertEquals(R.drawable.premium_plan_bg, resId(monthly.getBackground()));
        assertEquals(R.drawable.premium_plan_bg, resId(weekly.getBackground()));

        // Without a signed-in account, subscribing opens SigninActivity. After signIn, the same
        // tap starts no activity and begins billing.
        subscribe.performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        signIn("older@example.org");
        ShadowToast.reset();
        subscribe.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_loadingView).getVisibility());
        // While billing runs, the submit button is disabled and the plan rows lose clickability,
        // so the choice cannot change mid-purchase. Both come back after the error toast.
        assertFalse(subscribe.isEnabled());
        assertFalse(weekly.isClickable());
        TestSupport.waitUntil(() -> screen.getString(R.string.premium_billing_erro_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.premium_loadingView).getVisibility());
        assertTrue(subscribe.isEnabled());
        assertTrue(weekly.isClickable());
    }

    private static String storedTokens() {
        RealmResults<PurchaseRecord> records = Realm.getDefaultInstance().where(PurchaseRecord.class).findAll();
        // Tokens are joined with single spaces and then trimmed, so one record gives just its
        // token and no records give an empty string.
        StringBuilder tokens = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            tokens.append(records.get(i).getPurchaseToken()).append(' ');
        }
        return tokens.toString().trim();
    }

    private static void storeRecord(String sku, String token) {
        // createObject adds the row to the default Realm with only the product id and token set.
        PurchaseRecord record = Realm.getDefaultInstance().createObject(PurchaseRecord.class);
        record.setProductId(sku);
        record.setPurchaseToken(token);
    }

    @Test
    public void syncSavesAVerifiedPurchaseAndRemovesInvalidOnes() throws Exception {
        server = TestSupport.startServer();
        // Only token-good is known to the server, while token-forged exists only in the billing
        // store.
        server.registerPurchase("tulingx_annual", "token-good");
        Purchase good = purchase("tulingx_annual", "token-good");
        Purchase forged = purchase("tulingx_weekly", "token-forged");
        StandInStore.addPurchase(good, BillingClient.SkuType.SUBS);
        StandInStore.addPurchase(forged, BillingClient.SkuType.SUBS);
        // This local record's token is held neither by the billing store nor by the server.
        storeRecord("tulingx_monthly", "token-revoked");

        // Without a signed-in account the sync changes nothing: no purchase is acknowledged and
        // the local record stays.
        MainScreenTest.startMainScreen();
        assertFalse(good.isAcknowledged());
        assertEquals("token-revoked", storedTokens());

        signIn("sync@example.org");
        MainScreenTest.startMainScreen();
        // Once signed in, the sync keeps only the server-verified purchase. token-revoked is
        // removed, and token-good is saved and acknowledged. token-forged is neither saved nor
        // acknowledged.
        TestSupport.waitUntil(() -> storedTokens().equals("token-good"));
        assertTrue(good.isAcknowledged());
        assertFalse(forged.isAcknowledged());
        PlanInfo plan = new PlanInfo();
        AccountService.loadPlanInfo(RuntimeEnvironment.getApplication(), plan);
        // The saved annual purchase shows up as plan type "1" in the loaded plan info.
        assertEquals("1", plan.getPlanType());

        // Putting the forged record back and opening the sign-in screen shows that this screen
        // also runs the sync and removes the record.
        storeRecord("tulingx_weekly", "token-forged");
        Robolectric.buildActivity(SigninActivity.class).setup();
        TestSupport.waitUntil(() -> storedTokens().equals("token-good"));
    }

    @Test
    public void restartPromptJoinsItsWarningAndReturnsItsChoice() {
        PremiumRestartActivity now = Robolectric.buildActivity(PremiumRestartActivity.class).setup().get();
        // The warning is the three hint strings joined with no separator, read through the
        // window's decor view.
        assertEquals(now.getString(R.string.premium_work_warning_hint1) + now.getString(R.string.premium_work_warning_hint2)
                + now.getString(R.string.premium_work_warning_hint3), text(now.getWindow().getDecorView(), R.id.premium_work_warning));
        now.findViewById(R.id.restart_now).performClick();
        assertTrue(now.isFinishing());
        // Restart now finishes the prompt with result code 10222.
        assertEquals(10222, shadowOf(now).getResultCode());

        PremiumRestartActivity later = Robolectric.buildActivity(PremiumRestartActivity.class).setup().get();
        later.findViewById(R.id.later_restart).performClick();
        assertTrue(later.isFinishing());
        // Later finishes with RESULT_CANCELED, which is Android's default when no result is set,
        // and leaves no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(later).getResultCode());
        assertNull(shadowOf(later).getResultIntent());
    }
}
