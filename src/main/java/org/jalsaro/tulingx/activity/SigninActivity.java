/*
 * Hosts the account screens as fragments in one container and runs their server requests. Each
 * public request method packs form values into a map and starts an AuthTask for one of four modes.
 * The task hides the keyboard, disables that mode's form and shows the loading view. It then calls
 * the matching ServerApi method on a worker thread and checks the JSON reply's status and info.
 * Back on the main thread it re-enables the form and either swaps to the next fragment or shows a
 * toast. initScreen chooses the first fragment from whether an email is stored and pushes titles,
 * icon and typeface into the fragments, which onCreate must create first.
 */
package org.jalsaro.tulingx.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import go.tulingx.Tulingx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.fragment.AccountFragment;
import org.jalsaro.tulingx.fragment.ForgotPasswordFragment;
import org.jalsaro.tulingx.fragment.LoginFragment;
import org.jalsaro.tulingx.fragment.ResetPasswordFragment;
import org.jalsaro.tulingx.fragment.SignupFragment;
import org.jalsaro.tulingx.model.ServerApi;
import org.jalsaro.tulingx.model.ThemeMode;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;

public class SigninActivity extends AppCompatActivity {

    private ThemeMode theme;
    private boolean showSignin = true;
    /**
     * Replaced on each request. An earlier task that is still running is not cancelled and will
     * still update the UI when it finishes.
     */
    private AuthTask authTask;
    /**
     * Shared by all request methods. Each call assigns a new map, so a running task keeps the map
     * it was given.
     */
    private Map<String, String> params;

    /**
     * These are compile-time constants, which lets AuthTask use them as case labels; making any of
     * them non-constant would break those switches.
     */
    private final int modeSignup = 0;
    private final int modeSignin = 1;
    private final int modeChangePassword = 2;
    private final int modeForgotPassword = 3;

    /**
     * Created once in onCreate and reused on every swap, so each fragment keeps the title, icon
     * and typeface set in initScreen.
     */
    private LoginFragment signinFragment;
    private SignupFragment signupFragment;
    private ForgotPasswordFragment forgotFragment;
    private ResetPasswordFragment changePasswordFragment;
    private AccountFragment accountFragment;
    private boolean startVisible = true;

    private LoadingView loadingView;
    private String signinTitle;
    private String signupTitle;
    private String forgotTitle;
    private String changePasswordTitle;
    private String accountTitle;
    private Drawable icon;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // The fragments must exist before initScreen runs, because its setters call into them.
        signinFragment = new LoginFragment();
        signupFragment = new SignupFragment();
        forgotFragment = new ForgotPasswordFragment();
        changePasswordFragment = new ResetPasswordFragment();
        accountFragment = new AccountFragment();


        // Shared by all modes: AuthTask shows it in onPreExecute and hides it in onPostExecute.
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.setText(R.string.loding);

        initScreen();
    }

    public void signIn(String loginUsername, String loginPassword) {

        // Both values must be non-null, or nothing happens at all: no task runs and no toast is
        // shown.
        if (loginUsername != null && loginPassword != null) {
            this.params = new HashMap<>();
            this.params.put("email", loginUsername);
            this.params.put("password", loginPassword);
            this.authTask = new AuthTask(this, this.modeSignin);
            this.authTask.execute(this.params);
        }
    }

    public void signUp(String loginUsername, String loginPassword) {

        if (loginUsername != null) {
            this.params = new HashMap<>();
            this.params.put("email", loginUsername);
            this.params.put("password", loginPassword);
            this.authTask = new AuthTask(this, this.modeSignup);
            this.authTask.execute(this.params);
        }
    }

    public void forgotPassword(String loginUsername) {

        if (loginUsername != null) {
            this.params = new HashMap<>();
            this.params.put("email", loginUsername);
            this.authTask = new AuthTask(this, this.modeForgotPassword);
            this.authTask.execute(this.params);
        }
    }

    public void changePassword(String account, String pwdOld, String pwdNew) {

        // account only gates the request and is not sent; the map carries just old_pwd and
        // new_pwd.
        if (account != null) {
            this.params = new HashMap<>();
            this.params.put("old_pwd", pwdOld);
            this.params.put("new_pwd", pwdNew);
            this.authTask = new AuthTask(this, this.modeChangePassword);
            this.authTask.execute(this.params);
        }
    }

    public void onFragmentShown() {
        return;
    }

    public void onFragmentHidden() {
        return;
    }

    protected void showSigninScreen() {
        this.showSignin = true;
        // Skips the swap when the layout has no fragment_container, though showSignin is still
        // updated.
        if (findViewById(R.id.fragment_container) != null) {
            this.showSigninFragment();
        }
    }

    protected void showMainScreen() {
        this.showSignin = false;
        if (findViewById(R.id.fragment_container) != null) {
            this.showAccountFragment();
        }
    }

    public void showSigninFragment() {
        // AuthTask's result may arrive after the activity's state has been saved or it has been
        // destroyed: the swap then runs on return, or is dropped, instead of throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.signinFragment).commitAllowingStateLoss();
    }

    public void showForgotFragment() {
        // A plain commit throws IllegalStateException if it runs after the activity's state has
        // been saved, unlike the two swaps that allow state loss.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.forgotFragment).commit();
    }

    public void showSignupFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.signupFragment).commit();
    }

    public void showChangePasswordFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.changePasswordFragment).commit();
    }

    public void showAccountFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.accountFragment).commitAllowingStateLoss();
    }



    protected void setSigninTitle(String signinTitle) {
        // Stores the value and forwards it to the fragment at once, so the fragment must already
        // be constructed.
        this.signinTitle = signinTitle;
        this.signinFragment.setTitle(this.signinTitle);
    }

    protected void setSignupTitle(String signupTitle) {
        this.signupTitle = signupTitle;
        this.signupFragment.setTitle(this.signupTitle);
    }

    protected void setForgotTitle(String forgotTitle) {
        this.forgotTitle = forgotTitle;
        this.forgotFragment.setTitle(this.forgotTitle);
    }

    protected void setChangePasswordTitle(String changePasswordTitle) {
        this.changePasswordTitle = changePasswordTitle;
        this.changePasswordFragment.setTitle(this.changePasswordTitle);
    }

    protected void setAccountTitle(String accountTitle) {
        this.accountTitle = accountTitle;
        this.accountFragment.setTitle(this.accountTitle);
    }

    protected void setIcon(Drawable icon) {
        // One drawable is shared by all five fragments.
        this.icon = icon;
        this.signinFragment.setLogoDrawable(this.icon);
        this.signupFragment.setLogoDrawable(this.icon);
        this.forgotFragment.setLogoDrawable(this.icon);
        this.changePasswordFragment.setLogo(this.icon);
        this.accountFragment.setLogo(this.icon);
    }

    protected void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        this.signinFragment.setTypeface(typeface);
        this.signupFragment.setTypeface(typeface);
        this.forgotFragment.setTypeface(typeface);
        this.changePasswordFragment.setTypeface(typeface);
        this.accountFragment.setTypeface(typeface);
    }

    class AuthTask extends AsyncTask<Map<String, String>, Void, Boolean> {

        /**
         * Fixed at construction; it selects which form is disabled, which server call is made and
         * which fragment follows success.
         */
        private int mode;
        private final SigninActivity owner;
        private String unusedMessage = null;

        /**
         * Set only from the reply's info.msg when status is not 200. Otherwise it stays null, and
         * onPostExecute shows the default hint.
         */
        String errorMessage;
        JSONObject responseInfo;
        Resources resources;
        AuthTask(SigninActivity owner, int mode) {


            this.mode = mode;
            this.owner = owner;
            resources = this.owner.getResources();
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            InputMethodManager inputManager =
                    (InputMethodManager)
                            this.owner.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's token, so the keyboard is hidden whether or not any view has
            // focus.
            inputManager.hideSoftInputFromWindow(this.owner.getWindow().getDecorView().getWindowToken(), 0);
            // Only the form for this task's mode is disabled, and onPostExecute re-enables that
            // same form.
            switch (mode) {
                case modeSignup:
                    signupFragment.setFormEnabled(false);
                    break;
                case modeSignin:
                    signinFragment.setFormEnabled(false);
                    break;
                case modeChangePassword:
                    changePasswordFragment.setFormEnabled(false);
                    break;
                case modeForgotPassword:
                    forgotFragment.setFormEnabled(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Boolean doInBackground(Map<String, String>... params) {
            // Runs on a worker thread; only the first map in params is read.
            return authenticate(params);
        }

        protected Boolean authenticate(Map<String, String>... params) {

            // Each branch returns true only when status is "200". A JSONException falls through
            // via break to the final return false.
            switch (mode) {
                case modeSignup:
                    Map<String, String> signupParam = params[0];
                    if (signupParam == null || signupParam.isEmpty()) {
                        return false;
                    }
                    // email and password are declared in this case. A switch body is one scope, so
                    // the signin and forgot cases reuse them by assignment and could not declare
                    // them again.
                    String email = signupParam.get("email");
                    String password = signupParam.get("password");

                    if(email == null || password == null){
                        return false;
                    }

                    Tulingx.PostResult postResult = ServerApi.signUp(email, password);
                    if(postResult == null)
                    {
                        return false;
                    }
                    String strResult = new String(postResult.getResult());
                    if(strResult == null)
                    {
                        return false;
                    }

                    try {
                        JSONObject objResponse = new JSONObject(strResult);
                        String status = objResponse.getString("status");
                        // info is parsed before status is checked, so a reply without a parseable
                        // info fails even with status 200. info may be a nested object or a JSON
                        // string, since getString returns text for both.
                        this.responseInfo = new JSONObject(objResponse.getString("info"));
                        if(!status.equals("200"))
                        {
                            this.errorMessage = this.responseInfo.getString("msg");
                            return false;
                        }

                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case modeSignin:
                    Map<String, String> signinParam = params[0];
                    if (signinParam == null || signinParam.isEmpty()) {
                        return false;
                    }
                    email = signinParam.get("email");
                    password = signinParam.get("password");

                    if(email == null || password == null){
                        return false;
                    }

                    Tulingx.PostResult signinResult = ServerApi.signIn(email, password);
                    if(signinResult == null)
                    {
                        return false;
                    }
                    String strSigninResult = new String(signinResult.getResult());
                    if(strSigninResult == null)
                    {
                        return false;
                    }

                    try {
                        JSONObject objResponse = new JSONObject(strSigninResult);
                        String status = objResponse.getString("status");
                        this.responseInfo = new JSONObject(objResponse.getString("info"));
                        if(!status.equals("200"))
                        {
                            this.errorMessage = this.responseInfo.getString("msg");
                            return false;
                        }
                        // Saved only after a 200 reply; initScreen reads this stored email to open
                        // the account screen on the next start.
                        ServerApi.saveEmail(this.owner, email);
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case modeChangePassword:
                    Map<String, String> changePwdParam = params[0];
                    String oldPassword = changePwdParam.get("old_pwd");
                    String newPassword = changePwdParam.get("new_pwd");
                    Tulingx.PostResult changePsdResult = ServerApi.changePassword(oldPassword, newPassword);
                    if(changePsdResult == null)
                    {
                        return false;
                    }
                    String strChangePsdResult = new String(changePsdResult.getResult());
                    if(strChangePsdResult == null)
                    {
                        return false;
                    }

                    try {
                        JSONObject objResponse = new JSONObject(strChangePsdResult);
                        String status = objResponse.getString("status");
                        // No message is read in this mode, so a failed change always shows the
                        // default hint.
                        if(!status.equals("200"))
                        {
                            return false;
                        }
                        // After a successful change the session is logged out, and onPostExecute
                        // returns to the sign-in fragment.
                        ServerApi.logout(owner);
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case modeForgotPassword:
                    Map<String, String> forgotParam = params[0];
                    if (forgotParam == null || forgotParam.isEmpty()) {
                        return false;
                    }
                    email = forgotParam.get("email");
                    if(email == null){
                        return false;
                    }

                    Tulingx.PostResult forgotResult = ServerApi.forgotPassword(email);
                    if(forgotResult == null)
                    {
                        return false;
                    }
                    String strForgotResult = new String(forgotResult.getResult());
                    if(strForgotResult == null)
                    {
                        return false;
                    }

                    try {
                        JSONObject objResponse = new JSONObject(strForgotResult);
                        String status = objResponse.getString("status");
                        // Unlike the other branches, info must be a nested object here. A string
                        // holding JSON throws JSONException, and the request fails with the
                        // default hint.
                        this.responseInfo = objResponse.getJSONObject("info");
                        if(!status.equals("200"))
                        {
                            this.errorMessage = this.responseInfo.getString("msg");
                            return false;
                        }
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // Reached after a JSONException or an unknown mode.
            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs on the main thread; each case re-enables the form that onPreExecute disabled.
            loadingView.setVisibility(View.GONE);
            // Next screen on success: signup, password change and forgot password return to
            // sign-in, while sign-in moves to the account fragment.
            switch (mode) {
                case modeSignup:
                    signupFragment.setFormEnabled(true);
                    if(success){
                        showSigninFragment();
                    }
                    break;
                case modeSignin:
                    signinFragment.setFormEnabled(true);
                    if(success){
                        showAccountFragment();
                    }
                    break;
                case modeChangePassword:
                    changePasswordFragment.setFormEnabled(true);
                    if(success){
                        showSigninFragment();
                    }
                    break;
                case modeForgotPassword:
                    forgotFragment.setFormEnabled(true);
                    if(success){
                        showSigninFragment();
                    }
                    break;
                default:
                    break;
            }
            if(!success){
                // Shows the server message when one was read, otherwise the default hint. For
                // example, status 400 with info.msg "Wrong password" shows that text.
                if (this.errorMessage != null && !this.errorMessage.equals("")){
                    ToastUtils.show(getApplicationContext(), this.errorMessage);
                }else {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.account_error_default_hint));
                }
            }
        }
    }

    private void initScreen(){
        Resources resources = getResources();
        // An empty stored email opens the sign-in fragment; any other value opens the account
        // fragment.
        if (ServerApi.getEmail(this).equals("")) {
            this.showSigninScreen();
        } else {
            this.showMainScreen();
        }

        theme = ThemeMode.LIGHT;
        // The fragment swap above has only been scheduled, so these values reach the fragment
        // objects before the transaction executes.
        this.setSigninTitle(resources.getString(R.string.signin_hint));
        this.setSignupTitle(resources.getString(R.string.signup_hint));
        this.setForgotTitle(resources.getString(R.string.forgot_pwd_hint));
        this.setChangePasswordTitle(resources.getString(R.string.change_pwd_hint));
        this.setAccountTitle(resources.getString(R.string.account_hint));

        this.setIcon(getResources().getDrawable(R.drawable.tulingx_icon));
        // createFromAsset throws a RuntimeException if the font asset is missing.
        Typeface customFont = Typeface.createFromAsset(getAssets(), "Montserrat-Medium.ttf");
        this.setTypeface(customFont);
    }

}
