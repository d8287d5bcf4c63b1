/*
 * Feedback form: a list of five checkable issue types, a free-text field and an email field,
 * submitted as one delimited string through AccountService.postFeedback. feedbackItems is shared
 * state: the adapter's check listener writes each item's checked flag and the submit handler reads
 * them. On submit a new SubmitFeedbackTask disables the button and shows the loading view, posts
 * on a background thread, parses the JSON reply, then shows a centered toast, re-enables the
 * button and closes the screen on success. onCreate must call initViews first, because every later
 * step uses the fields it sets.
 */
package org.jalsaro.tulingx.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import go.tulingx.Tulingx;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.FeedbackAdapter;
import org.jalsaro.tulingx.model.FeedbackItem;
import org.jalsaro.tulingx.view.LoadingView;

public class FeedbackActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Filled once in setupRecyclerView; its items' checked flags are the only record of which
     * issue types the user picked.
     */
    private ArrayList<FeedbackItem> feedbackItems = new ArrayList<>();
    private FeedbackAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private Button submitButton;
    private EditText feedbackText;
    private EditText emailText;
    private ImageView twitterImage;
    private String twitterUrl = "https://twitter.com/example_account";
    /**
     * A new task is built on each submit click, since an AsyncTask instance can only be executed
     * once.
     */
    private SubmitFeedbackTask submitTask;
    private LoadingView loadingView;
    private String TAG = "FeedbackActivity";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_feedback);

        initViews();

        // An empty title leaves the toolbar showing only the up arrow.
        setupToolbar("");
        setupRecyclerView();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads nothing; after 5000 ms this runnable just hides the
                // spinner if it is still showing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                    }
                }, 5000);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked item titles are joined with "$$$"; the fields are separated by "^^^"
                String checkedFeedbackString = "";
                // Each checked title keeps a trailing "$$$": checked titles X and Y give
                // "X$$$Y$$$", and nothing checked gives an empty string.
                for (FeedbackItem item : feedbackItems) {
                    if (item.getChecked()) {
                        checkedFeedbackString += item.getTitle() + "$$$";
                    }
                }

                String version = "";

                // If the lookup fails, version stays empty, and the feedback is still sent with an
                // empty last field.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Could not find package: " + e.getMessage());
                }
                submitTask = new SubmitFeedbackTask();
                // Example: checked title X, comment "hi", empty email, version 1.2 gives
                // "X$$$^^^hi^^^^^^1.2".
                String feedbackData = checkedFeedbackString+ "^^^" + feedbackText.getText() + "^^^" + emailText.getText() +"^^^"+ version;
                // Sent as a one-element array, which submitFeedback reads back as data[0].
                submitTask.execute(new String[]{feedbackData});
            }
        });
        twitterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent twitterIntent = new Intent();
                twitterIntent.setData(Uri.parse(twitterUrl));
                twitterIntent.setAction(Intent.ACTION_VIEW);
                startActivity(twitterIntent);
            }
        });
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_recycler_list);
        submitButton = (Button) findViewById(R.id.feedback_submit);
        feedbackText = (EditText) findViewById(R.id.feedback_text);
        emailText = (EditText) findViewById(R.id.feedback_email_text);
        twitterImage = (ImageView) findViewById(R.id.twitter_img);
        loadingView = (LoadingView) findViewById(R.id.feedback_loadingView);
        // The label is set once here; SubmitFeedbackTask only toggles visibility.
        loadingView.setText(R.string.loding);
    }

    public void setupToolbar(String title) {
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // No menu is inflated; returning true still allows the options menu to be displayed.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the system back button.
        onBackPressed();
        return true;
    }

    private void setupRecyclerView() {
        Resources res = getResources();
        adapter = new FeedbackAdapter(this, feedbackItems);
        // Five fixed issue types in display order; titles come from string resources, so the
        // submitted text uses the device's current language.
        feedbackItems.add(new FeedbackItem(res.getString(R.string.feedback_slow)));
        feedbackItems.add(new FeedbackItem(res.getString(R.string.feedback_connect)));
        feedbackItems.add(new FeedbackItem(res.getString(R.string.feedback_disconnect)));
        feedbackItems.add(new FeedbackItem(res.getString(R.string.feedback_crash)));
        feedbackItems.add(new FeedbackItem(res.getString(R.string.feedback_more_country)));

        // Tells RecyclerView that changes to the items never change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's vertical orientation and uses a custom
        // drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        Drawable horizontalDivider = ContextCompat.getDrawable(this, R.drawable.divider_recyclerview);
        dividerItemDecoration.setDrawable(horizontalDivider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);

        adapter.setClickListener(new FeedbackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FeedbackItem item) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Tapping a row only dismisses the keyboard; checking is handled by the separate
                // check listener.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        adapter.setCheckListener(new FeedbackAdapter.OnCheckListener() {
            @Override
            public void onCheckChanged(View view, boolean isChecked, int position, FeedbackItem item) {
                // Writes the state back into the shared item, which the submit handler reads.
                item.setChecked(isChecked);
            }
        });
    }


    /**
     * Raw AsyncTask: params and result are typed Object, hence the casts in doInBackground and
     * onPostExecute.
     */
    class SubmitFeedbackTask extends AsyncTask {
        /**
         * Holds the server's "info" text when the status is not "200"; it stays empty on success
         * or on a parse failure.
         */
        String info = "";
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the disabled button blocks a
            // second submit while this one is in flight.
            loadingView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because the click handler executes the task with a String[].
            return submitFeedback((String[]) params);
        }



        protected Boolean submitFeedback(String... data) {
            String feedbackData = data[0];
            Boolean isSubmitSuccessed = false;
            Tulingx.PostResult result = AccountService.postFeedback(feedbackData);
            // A null reply counts as failure, with no toast text beyond the generic failure
            // message.
            if (result == null) return false;
            String resultString = new String(result.getResult());
            if (resultString == null) return false;
            try {
                // Success requires a JSON object whose "status" string equals exactly "200"; for
                // example, status "500" returns false and copies "info", and malformed JSON prints
                // the trace and returns false.
                JSONObject root = new JSONObject(resultString);
                String status = root.getString("status");
                if (status.equals("200")) {
                    isSubmitSuccessed = true;
                } else {
                    info = root.getString("info");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isSubmitSuccessed;
        }

        @Override
        protected void onPostExecute(Object isSubmitSuccessed) {
            // Runs back on the UI thread with the Boolean returned by submitFeedback.
            showResult((Boolean) isSubmitSuccessed);
        }

        protected void showResult(Boolean isSubmitSuccessed) {
            loadingView.setVisibility(View.GONE);
            Toast toast;
            if (isSubmitSuccessed) {
                toast = Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_submit_succeed), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_submit_fail), Toast.LENGTH_SHORT);

            }
            // Assumes the default toast view is a LinearLayout with its TextView as first child,
            // then enlarges the text to 20 and centers the toast.
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTextSize(20);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.show();
            // Re-enabled on both outcomes, so a failed submit can be retried.
            submitButton.setEnabled(true);

            if (isSubmitSuccessed) {
                // Closes the screen only after a successful submit; on failure the form keeps what
                // was typed.
                onBackPressed();
            }
        }
    }
}
