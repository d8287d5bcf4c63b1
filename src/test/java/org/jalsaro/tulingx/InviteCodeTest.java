/*
 * Tests the invite code screen against an ApiServer, creating accounts through the app's own
 * ServerApi calls before the activity opens. signUpAndIn leaves the last signed-up account as the
 * current one. openScreen waits for the screen to finish loading, and confirm submits and waits
 * for the outcome. Success shows up as a started main activity with no toast, and refusal as a
 * toast with no navigation.
 */
package org.jalsaro.tulingx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.jalsaro.tulingx.activity.InviteCodeInputActivity;
import org.jalsaro.tulingx.activity.TulingxMainActivity_;
import org.jalsaro.tulingx.model.ServerApi;
import org.jalsaro.tulingx.view.CodeInputView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * The invite code screen shows the account's own code and submits a typed one.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {
    private ApiServer server;

    @After
    public void stopServer() {
        // Both tests assign server as their first step, so it is stopped here without a null
        // check.
        server.stop();
    }

    /** Signs an account up and in through the app's own calls; returns its invite code. */
    private static String signUpAndIn(String email) {
        // The password is built from the email, so each account gets its own. The code returned is
        // read while this account is the signed-in one.
        ServerApi.signUp(email, "secret-" + email);
        ServerApi.signIn(email, "secret-" + email);
        ServerApi.saveEmail(RuntimeEnvironment.getApplication(), email);
        return ServerApi.getInviteCode();
    }

    private static InviteCodeInputActivity openScreen() {
        InviteCodeInputActivity activity = Robolectric.buildActivity(InviteCodeInputActivity.class).setup().get();
        // The code field turns enabled once the screen has loaded the account's data, and that is
        // the ready signal used here.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.inviteCodeInput).isEnabled());
        return activity;
    }

    private static void confirm(InviteCodeInputActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.confirmBtn).performClick();
        // The submit ends either way: the loading view hides, and then either a toast shows on
        // refusal or an activity starts on success.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.invite_loadingView).getVisibility() == View.GONE
                && (ShadowToast.getLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null));
    }

    @Test
    public void anotherAccountsCodeOpensTheMainScreen() throws Exception {
        server = TestSupport.startServer();
        String inviterCode = signUpAndIn("inviter@example.org");
        // Signing in the friend second makes it the current account, so the screen shows the
        // friend's code rather than the inviter's.
        signUpAndIn("friend@example.org");
        InviteCodeInputActivity activity = openScreen();

        String ownCode = ((TextView) activity.findViewById(R.id.invite_code_text)).getText().toString().trim();
        // Codes are six characters, the length the field needs before it counts as complete.
        assertEquals(6, ownCode.length());
        assertTrue(!ownCode.equals(inviterCode));

        // Typed in lower case: the field's filter makes it the server's upper-case code.
        ((CodeInputView) activity.findViewById(R.id.inviteCodeInput)).setText(inviterCode.toLowerCase());
        confirm(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TulingxMainActivity_.class.getName(), next.getComponent().getClassName());
        // A successful confirm raises no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void ownOrUnfinishedCodeIsRefused() throws Exception {
        server = TestSupport.startServer();
        signUpAndIn("alone@example.org");
        InviteCodeInputActivity activity = openScreen();
        CodeInputView input = activity.findViewById(R.id.inviteCodeInput);
        String shownOwnCode = ((TextView) activity.findViewById(R.id.invite_code_text)).getText().toString().trim();

        // The account's own code, as shown on screen, is typed back in.
        input.setText(shownOwnCode);
        confirm(activity);
        assertEquals("Invalid invite code", ShadowToast.getTextOfLatestToast());
        // Refusal leaves the field enabled so that another code can be typed.
        assertTrue(input.isEnabled());

        // A fresh screen with five characters typed: the code is not complete, so "" goes out.
        activity = openScreen();
        ((CodeInputView) activity.findViewById(R.id.inviteCodeInput)).setText("ABC12");
        confirm(activity);
        // An incomplete code gets the screen's default failure hint and starts no activity.
        assertEquals(activity.getString(R.string.share_invite_fail_default_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
