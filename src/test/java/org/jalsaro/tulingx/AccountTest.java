/*
 * Robolectric tests that drive SigninActivity's fragments against an ApiServer started through
 * TestSupport, checking toasts, the saved email and token, and the plan shown. Helpers open the
 * screen and wait for an expected fragment in fragment_container. They type into fields and press
 * submit, then wait until the submit button is gone or enabled again, which the tests treat as the
 * request being over. After each test the server stops and StandInStore's purchases are cleared,
 * so no account or purchase reaches the next test.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalsaro.tulingx.activity.PremiumActivityNew_;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.fragment.AccountFragment;
import org.jalsaro.tulingx.fragment.ForgotPasswordFragment;
import org.jalsaro.tulingx.fragment.LoginFragment;
import org.jalsaro.tulingx.fragment.ResetPasswordFragment;
import org.jalsaro.tulingx.fragment.SignupFragment;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.PurchaseRecord;
import org.jalsaro.tulingx.model.ServerApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * Sign in, sign up, forgot password, change password, account view and sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String EMAIL = "ann@example.org";
    /**
     * Stays null in tests that run with no server, which stopServer allows for.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Cleared after every test, since purchases added through its static methods outlive the
        // test instance.
        StandInStore.clearPurchases();
    }

    private void serverWithAccount() throws Exception {
        server = TestSupport.startServer();
        // Registers the account through ServerApi directly, so tests that need one skip the
        // sign-up screen.
        ServerApi.signUp(EMAIL, "secret1");
    }

    /** Signs in through the sign-in screen and returns it once it shows the account. */
    private SigninActivity signedIn() throws Exception {
        serverWithAccount();
        SigninActivity activity = open(LoginFragment.class);
        signIn(activity, EMAIL, "secret1");
        await(activity, AccountFragment.class);
        return activity;
    }

    /**
     * Which fragment shows first depends on whether an account is saved, so callers name the one
     * they expect.
     */
    private static SigninActivity open(Class<? extends Fragment> expected) {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        await(activity, expected);
        return activity;
    }

    /**
     * The fragment can change only after a request answers, so this waits for the container's
     * fragment to be an instance of the expected class instead of checking once.
     */
    private static void await(SigninActivity activity, Class<? extends Fragment> expected) {
        TestSupport.waitUntil(() -> expected.isInstance(
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    /** Types the texts into the fields, in order, then presses submit and waits for the task. */
    private static void submit(SigninActivity activity, int[] fields, String... texts) {
        // fields and texts pair up by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
        // Resetting toasts first means the latest toast afterwards can only come from this submit.
        ShadowToast.reset();
        activity.findViewById(R.id.submit).performClick();
        // The wait ends when submit is enabled again or gone because its fragment was replaced.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.submit) == null
                || activity.findViewById(R.id.submit).isEnabled());
    }

    private static void signIn(SigninActivity activity, String email, String password) {
        submit(activity, new int[] {R.id.email, R.id.password}, email, password);
    }

    private static String text(SigninActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInSavesTheEmailAndShowsTheAccount() throws Exception {
        serverWithAccount();
        SigninActivity activity = open(LoginFragment.class);

        // An empty password gives the signin_wrong string, a wrong one shows the server's own
        // message, and neither saves the email.
        signIn(activity, EMAIL, "");
        assertEquals(activity.getString(R.string.signin_wrong), ShadowToast.getTextOfLatestToast());
        signIn(activity, EMAIL, "wrong");
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", AccountService.getEmail(activity));

        signIn(activity, EMAIL, "secret1");
        await(activity, AccountFragment.class);
        assertEquals(EMAIL, AccountService.getEmail(activity));
        // The signed-in email appears as the hint of account_email, not as its text.
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.account_email)).getHint().toString());

        // Left while the request runs, the screen takes the answer and shows the account on return.
        AccountService.signOut(activity);
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class).setup();
        SigninActivity left = controller.get();
        await(left, LoginFragment.class);
        ((EditText) left.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) left.findViewById(R.id.password)).setText("secret1");
        left.findViewById(R.id.submit).performClick();
        controller.pause().saveInstanceState(new Bundle()).stop();
        // loadingView turning GONE marks the request as answered while the activity is still
        // stopped.
        TestSupport.waitUntil(() -> left.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        controller.restart().resume();
        await(left, AccountFragment.class);
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsToSignIn() throws Exception {
        server = TestSupport.startServer();
        SigninActivity activity = open(LoginFragment.class);
        // Field order is email, password, confirmation, matching the order of the texts passed to
        // submit.
        int[] form = {R.id.signup_email, R.id.signup_password, R.id.signup_confirm_password};

        activity.findViewById(R.id.signup).performClick();
        await(activity, SignupFragment.class);
        // Mismatched passwords give signup_wrong and keep SignupFragment; matching ones create the
        // account and return to LoginFragment.
        submit(activity, form, "bo@example.org", "pw1", "pw2");
        assertEquals(activity.getString(R.string.signup_wrong), ShadowToast.getTextOfLatestToast());
        submit(activity, form, "bo@example.org", "pw1", "pw1");
        await(activity, LoginFragment.class);

        activity.findViewById(R.id.signup).performClick();
        await(activity, SignupFragment.class);
        // A second sign-up for the same address shows the server's duplicate message, and the
        // first password, pw1, still signs in afterwards.
        submit(activity, form, "bo@example.org", "other", "other");
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.signup_login).performClick();
        await(activity, LoginFragment.class);
        signIn(activity, "bo@example.org", "pw1");
        await(activity, AccountFragment.class);
    }

    @Test
    public void forgotPasswordSendsAnAddressWithAnAt() throws Exception {
        serverWithAccount();
        SigninActivity activity = open(LoginFragment.class);
        activity.findViewById(R.id.forgotPassword).performClick();
        await(activity, ForgotPasswordFragment.class);

        // An address with no "@" gives wrong_email_hint and sends nothing, as the empty reminders
        // list shows.
        submit(activity, new int[] {R.id.email}, "ann.example.org");
        assertEquals(activity.getString(R.string.wrong_email_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(server.reminders().isEmpty());

        submit(activity, new int[] {R.id.email}, EMAIL);
        await(activity, LoginFragment.class);
        assertEquals(activity.getString(R.string.remind_email), ShadowToast.getTextOfLatestToast());
        // The server records the address of each reminder request; the valid one is the first and
        // only entry.
        assertEquals(EMAIL, server.reminders().get(0));
    }

    @Test
    public void changePasswordSignsOutAndOnlyTheNewOneWorks() throws Exception {
        SigninActivity activity = signedIn();
        activity.findViewById(R.id.change_pwd).performClick();
        await(activity, ResetPasswordFragment.class);
        int[] form = {R.id.signup_old_password, R.id.signup_new_password, R.id.signup_confirm_new_password};

        // Three cases in order: new passwords that differ give signup_wrong, a wrong old password
        // gives the default error hint, and a valid change signs out and clears both email and
        // token.
        submit(activity, form, "secret1", "secret2", "secret3");
        assertEquals(activity.getString(R.string.signup_wrong), ShadowToast.getTextOfLatestToast());
        submit(activity, form, "nope", "secret2", "secret2");
        assertEquals(activity.getString(R.string.account_error_default_hint), ShadowToast.getTextOfLatestToast());
        submit(activity, form, "secret1", "secret2", "secret2");
        await(activity, LoginFragment.class);
        assertEquals("", AccountService.getEmail(activity));
        assertEquals("", AccountService.getUserToken(activity));

        // After the change the old password is refused and only the new one signs in.
        signIn(activity, EMAIL, "secret1");
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        signIn(activity, EMAIL, "secret2");
        await(activity, AccountFragment.class);
    }

    @Test
    public void accountShowsThePlanSignsOutAndOpensUpgrade() throws Exception {
        SigninActivity free = signedIn();
        assertEquals(free.getString(R.string.premium_free_plan), text(free, R.id.plan_type_title));
        // The free account created in serverWithAccount shows the remaining-data label followed by
        // " 1024 MB".
        assertEquals(free.getString(R.string.premium_remain_data) + " 1024 MB", text(free, R.id.plan_limit));

        // nanoTime makes the token unique, so the later Realm lookup can match only this purchase.
        String token = "token-" + System.nanoTime();
        // The same product id and token go to the server and, as a subscription purchase, to
        // StandInStore.
        server.registerPurchase("tulingx_month", token);
        StandInStore.addPurchase(new Purchase("{\"productId\":\"tulingx_month\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1,\"purchaseState\":0}", "sig"), BillingClient.SkuType.SUBS);
        // before and after bracket the verify call, so the expiry must be 30 days after one of
        // them.
        long before = System.currentTimeMillis();
        assertTrue(AccountService.verifyPurchase("tulingx_month", token, free.getPackageName()));
        long after = System.currentTimeMillis();

        // Signed out and in again on the same screen, the account shows its new plan.
        free.findViewById(R.id.account_signout).performClick();
        await(free, LoginFragment.class);
        signIn(free, EMAIL, "secret1");
        await(free, AccountFragment.class);
        assertEquals(free.getString(R.string.premium_premium_plan), text(free, R.id.plan_type_title));

        // A fresh screen with the account saved opens straight on AccountFragment.
        SigninActivity premium = open(AccountFragment.class);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String expire = text(premium, R.id.plan_limit);
        String prefix = premium.getString(R.string.premium_expire_date) + "  ";
        // 30 days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, above the int
        // maximum, so the 30L literal keeps the product a long.
        long month = 30L * 24 * 60 * 60 * 1000;
        // Either date passes because the verify call can span midnight: a call starting just
        // before midnight and ending just after gives expiry dates one day apart.
        assertTrue(expire, expire.equals(prefix + format.format(new Date(before + month)))
                || expire.equals(prefix + format.format(new Date(after + month))));
        assertEquals(premium.getString(R.string.premium_premium_plan), text(premium, R.id.plan_type_title));
        // The account screen's SyncTask restored the store's purchase: verified, acknowledged, saved.
        TestSupport.waitUntil(() -> Realm.getDefaultInstance().where(PurchaseRecord.class)
                .equalTo("purchaseToken", token).findFirst() != null);

        premium.findViewById(R.id.account_upgrade).performClick();
        Intent upgrade = shadowOf(premium).getNextStartedActivity();
        assertEquals(PremiumActivityNew_.class.getName(), upgrade.getComponent().getClassName());

        // Signing out clears the saved email and token, not just the screen.
        premium.findViewById(R.id.account_signout).performClick();
        await(premium, LoginFragment.class);
        assertEquals("", AccountService.getEmail(premium));
        assertEquals("", AccountService.getUserToken(premium));
    }

    @Test
    public void serverDownShowsTheDefaultHintAndAFreePlan() throws Exception {
        // No server is started here, so the sign-in request fails and the default error hint
        // shows.
        SigninActivity activity = open(LoginFragment.class);
        signIn(activity, EMAIL, "secret1");
        assertEquals(activity.getString(R.string.account_error_default_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("", AccountService.getEmail(activity));

        // With an email saved but no server, the account screen still opens and shows the free
        // plan.
        ServerApi.saveEmail(activity, EMAIL);
        SigninActivity account = open(AccountFragment.class);
        assertEquals(account.getString(R.string.premium_free_plan), text(account, R.id.plan_type_title));
    }
}
