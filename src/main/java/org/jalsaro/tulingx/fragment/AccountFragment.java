/*
 * Shows the signed-in user's account screen: the email, the plan loaded from AccountService, and
 * actions to change the password, sign out, go back or open the premium screen. onCreateView finds
 * the views and applies the title, typeface and logo stored earlier by the setters. It then wires
 * the listeners, fills the plan section from a PlanInfo and starts a background purchase sync. The
 * host activity must be a SigninActivity, because every action is routed through it.
 */
package org.jalsaro.tulingx.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.TulingxApp;
import org.jalsaro.tulingx.activity.PremiumActivityNew_;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.PlanInfo;

public class AccountFragment extends Fragment
{
    private TextView titleView;
    private ImageView logoView;
    private String  title;
    private Bitmap  logoBitmap;
    private Drawable logo;
    private Typeface typeface;

    private EditText emailField;
    private TextView planTitleView;

    private TextView changePasswordView;
    private TextView signOutView;

    private EditText planTypeField;
    private TextView planLimitView;

    private Button upgradeButton;

    private View backButton;

    private TextView infoTitleView;

    private DateFormat dateFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_account, container, false);

        // The cast throws ClassCastException if the fragment is attached to any other activity;
        // all the listeners below capture this reference.
        final SigninActivity signinActivity = (SigninActivity)getActivity();

        titleView           = (TextView)result.findViewById(R.id.account_title);
        logoView            = (ImageView)result.findViewById(R.id.account_logo);
        changePasswordView  = (TextView)result.findViewById(R.id.change_pwd);
        signOutView         = (TextView)result.findViewById(R.id.account_signout);
        backButton          = result.findViewById(R.id.backBtn);
        infoTitleView       = (TextView)result.findViewById(R.id.info_title);

        emailField          = (EditText)result.findViewById(R.id.account_email);

        planTitleView       = (TextView)result.findViewById(R.id.plan_title);
        planTypeField       = (EditText)result.findViewById(R.id.plan_type_title);
        planLimitView       = (TextView)result.findViewById(R.id.plan_limit);

        upgradeButton       = (Button)result.findViewById(R.id.account_upgrade);

        // Expiry dates are shown in year-month-day form, using the device's default time zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Show the current user's email as the hint
        emailField.setHint(AccountService.getEmail(getActivity()));
        // Making these fields non-focusable turns the email and plan fields into read-only
        // displays.
        emailField.setFocusable(false);

        planTypeField.setFocusable(false);

        // Styles can only be applied once the views exist, so setTitle, setTypeface and setLogo
        // take effect only when called before onCreateView.
        applyStyles();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                signinActivity.finish();
            }
        });

        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                signinActivity.showChangePasswordFragment();
            }
        });

        signOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AccountService.signOut(signinActivity);

                // Send user back to sign in page
                signinActivity.showSigninFragment();
            }
        });

        PlanInfo planInfo = new PlanInfo();

        // loadPlanInfo fills the PlanInfo before it is read; getPlanType must then return a
        // non-null value, or the equals call throws.
        AccountService.loadPlanInfo(signinActivity,planInfo);

        // Only the exact string "1" selects the premium layout; any other value, including an
        // empty one, shows the free plan.
        if(planInfo.getPlanType().equals("1"))
        {
            // Set new plan title text
            planTypeField.setText(R.string.premium_premium_plan);

            // The expiry is parsed as a decimal long of epoch milliseconds, so a non-numeric value
            // throws NumberFormatException.
            planLimitView.setText(signinActivity.getResources().getString(R.string.premium_expire_date) + "  " + dateFormat.format(new Date(Long.parseLong(planInfo.getExpireDate()))));

            upgradeButton.setText(signinActivity.getResources().getString(R.string.account_upgrade_change));

            // Set new OnClickListener for the upgrade button
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(signinActivity, PremiumActivityNew_.class));
                }
            });
        }
        else
        {
            // Set new plan title text
            planTypeField.setText(R.string.premium_free_plan);

            // Set new title for the upgrade button
            upgradeButton.setText(signinActivity.getResources().getString(R.string.account_upgrade));

            // get remaining data
            planLimitView.setText(signinActivity.getResources().getString(R.string.premium_remain_data) + " " + planInfo.getData());

            // Set new OnClickListener for the upgrade button
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both branches open the same premium screen; only the button label and the
                    // limit text differ.
                    startActivity(new Intent(signinActivity, PremiumActivityNew_.class));
                }
            });
        }

        // The plan section is already filled before this sync starts, so anything the sync changes
        // does not appear until the view is created again.
        SyncTask task = new SyncTask();
        task.execute();

        return result;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    private void applyTitle()
    {
        titleView.setText(title);
    }

    public void setLogo(Drawable logo)
    {
        this.logo = logo;
    }

    private void applyLogo()
    {
        // A Drawable set through setLogo takes precedence over logoBitmap; with neither set, the
        // layout's own image stays.
        if(logo != null)
        {
            logoView.setImageDrawable(logo);
        }
        else if (logoBitmap != null)
        {
            logoView.setImageBitmap(logoBitmap);
        }
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    private void applyTypeface()
    {
        titleView.setTypeface(typeface);
        changePasswordView.setTypeface(typeface);
        signOutView.setTypeface(typeface);
        infoTitleView.setTypeface(typeface);
        planTypeField.setTypeface(typeface);
        planLimitView.setTypeface(typeface);
        planTitleView.setTypeface(typeface);
    }

    private void applyStyles()
    {
        applyTitle();
        applyTypeface();
        applyLogo();
    }

    class SyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs on a worker thread, so syncPurchases does not block the UI; it relies on
         * TulingxApp.onCreate having already set the sync manager.
         */
        protected Void doInBackground(Void... unused)
        {
            TulingxApp.getSyncManager().syncPurchases();

            return null;
        }
    }
}
