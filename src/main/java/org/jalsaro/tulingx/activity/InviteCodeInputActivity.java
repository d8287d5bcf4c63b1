/*
 * Lets the user see their own invite code and submit someone else's. onCreate binds the views,
 * wires the listeners and starts LoadInviteCodeTask, which fetches this user's code on a worker
 * thread and then shows it. The code input stores its last completed entry in inviteCode. The
 * confirm button hands that value to a new SubmitInviteCodeTask, which posts it and parses the
 * JSON reply. On success it opens the main activity; on failure it shows an error toast and
 * re-enables input. Both tasks are inner classes that disable the code input and show the loading
 * view while they run.
 */
package org.jalsaro.tulingx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import go.tulingx.Tulingx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.AppCacheHelper;
import org.jalsaro.tulingx.model.ServerApi;
import org.jalsaro.tulingx.view.CodeInputView;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;

public class InviteCodeInputActivity extends AppCompatActivity {
    LoadingView loadingView;
    CodeInputView codeInput;
    TextView titleText;
    ImageView logoImage;
    TextView confirmButton;
    ImageView backButton;
    TextView inviteCodeText;
    /**
     * Holds only the text from the last onComplete callback. Confirm submits whatever is here when
     * tapped, so an entry the view never reported as complete is not sent.
     */
    String inviteCode = "";
    Handler handler = new Handler();
    String message = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_input);
        codeInput = (CodeInputView) findViewById(R.id.inviteCodeInput);
        loadingView = (LoadingView) findViewById(R.id.invite_loadingView);
        backButton = (ImageView) findViewById(R.id.backBtn);
        confirmButton = (TextView) findViewById(R.id.confirmBtn);
        logoImage = (ImageView) findViewById(R.id.invite_input_logo);
        titleText = (TextView) findViewById(R.id.invite_input_title);
        inviteCodeText = (TextView) findViewById(R.id.invite_code_text);
        // createFromAsset throws a RuntimeException if the font asset is missing, which would
        // abort onCreate.
        Typeface customFont = Typeface.createFromAsset(getAssets(), "Montserrat-Medium.ttf");
        titleText.setTypeface(customFont);
        codeInput.setOnCompleteListener(new CodeInputView.OnCompleteListener() {
            @Override
            public void onComplete(String content) {
                inviteCode = content;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task is needed for each tap because an AsyncTask instance can execute
                // only once. The code is captured at construction, so later edits do not change a
                // submission already in flight.
                new SubmitInviteCodeTask(inviteCode).execute();
            }
        });

        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the decor view's token rather than the focused view's, so the keyboard is
                // dismissed even when no view holds focus, a case hideKeyboard skips.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        hideKeyboard();
        // Started after every view is bound because execute runs onPreExecute at once on this
        // thread, and it touches codeInput and loadingView.
        new LoadInviteCodeTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void openMainActivity(){
        // Starts the main activity on top without finishing this one, so this activity stays on
        // the back stack.
        Intent intent = new Intent(InviteCodeInputActivity.this, TulingxMainActivity_.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppCacheHelper.clearCache(getApplication());
        this.hideKeyboard();
    }

    @Override
    public void onTrimMemory(int level)
    {
    }
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each check guards the next call; without a focused view there is no window token to
        // pass, so the keyboard is left as it is.
        if (inputMethodManager.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
        {
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    Map<String, String> extras = new HashMap<String, String>();
    class LoadInviteCodeTask extends AsyncTask<Void, Void, Boolean>
    {
        String fetchedCode = "";
        private final InviteCodeInputActivity activity;
        /**
         * Accepts any Activity but casts it, so passing a different activity type throws
         * ClassCastException here.
         */
        LoadInviteCodeTask(Activity activity)
        {
            this.activity = (InviteCodeInputActivity)activity;
        }

        @Override
        protected void onPreExecute()  {
            codeInput.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread. The result is held in a field and reaches the views only in
            // onPostExecute, on the main thread.
            fetchedCode = ServerApi.getInviteCode();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)  {
            codeInput.setEnabled(true);
            // The fetched code is shown prefixed with two spaces.
            inviteCodeText.setText("  " + fetchedCode);
            loadingView.setVisibility(View.GONE);
        }
    }

    class SubmitInviteCodeTask extends AsyncTask<Void, Void, Boolean>
    {
        Tulingx.PostResult postResult;
        String code = "";
        String errorMessage = "";
        SubmitInviteCodeTask(String code)
        {
            this.code = code;
        }

        @Override
        protected void onPreExecute()  {
            codeInput.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            postResult = ServerApi.submitInviteCode(code);
            if(postResult == null)
            {
                return false;
            }
            // Both status and info are required: info is read and re-parsed before status is
            // checked, so a reply without a parseable info fails even with status 200.
            String strResult = new String(postResult.getResult());
            if(strResult == null)
            {
                return false;
            }

            try
            {
                JSONObject objResponse = new JSONObject(strResult);
                // getString coerces values, so a numeric 200 in the reply still equals the string
                // "200".
                String status = objResponse.getString("status");
                // info may be a nested object or a string holding JSON; getString returns text in
                // both cases, and that text is parsed again here.
                JSONObject objInfo = new JSONObject(objResponse.getString("info"));
                if(!status.equals("200"))
                {
                    // For example, a reply with status 400 and info {"msg":"Invalid code"} ends
                    // here, and that msg becomes the toast text.
                    errorMessage = objInfo.getString("msg");
                    return false;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)  {
            loadingView.setVisibility(View.GONE);
            if(!success) {
                // An empty errorMessage means no server message was read (null reply or JSON
                // failure), so the generic hint is shown instead.
                if(errorMessage.length() == 0){
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.share_invite_fail_default_hint));
                }
                else
                    ToastUtils.show(getApplicationContext(), errorMessage);
                // Input is re-enabled only after a failure; on success the screen moves on with
                // the input still disabled.
                codeInput.setEnabled(true);
            }
            else
            {
                openMainActivity();
            }
        }
    }
}
