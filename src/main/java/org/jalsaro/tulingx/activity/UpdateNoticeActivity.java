/*
 * Shows the installed and the offered version with the device id in read-only fields, and hides
 * the update button when both versions are equal. The views must be bound before populateViews
 * runs, since it sets the font and fills them. The join text becomes a clickable link only while
 * the VPN service reports it is running. The other methods close the screen, open the account
 * screen through AccountService, or show a toast when the VPN is off.
 */
package org.jalsaro.tulingx.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.DeviceIdProvider;
import org.jalsaro.tulingx.view.ToastUtils;
import org.jalsaro.tulingx.vpn.Service;

public class UpdateNoticeActivity extends AppCompatActivity
{

    TextView titleView;
    ImageView backButton;
    EditText currentVersionField;
    EditText newVersionField;
    EditText deviceIdField;
    Button updateButton;
    TextView joinTelegramView;
    /**
     * The target of the join link that populateViews builds.
     */
    private String telegramLink;

    public UpdateNoticeActivity()
    {
        telegramLink = "https://t.me/joinchat/YOUR_INVITE_CODE";
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    void populateViews()
    {
        applyTypeface();
        // Both values come from the intent; a missing currentVersion extra makes the equals check
        // below throw.
        String currentVersion = getIntent().getStringExtra("currentVersion");
        String newVersion = getIntent().getStringExtra("newVersion");
        newVersionField.setText(newVersion);
        currentVersionField.setText(currentVersion);
        // Underscores are stripped from the device id before it is shown.
        deviceIdField.setText(DeviceIdProvider.getDeviceId(this).replaceAll("_", ""));
        // A null key listener stops the field from being edited, while its text stays displayed.
        newVersionField.setKeyListener(null);
        currentVersionField.setKeyListener(null);
        deviceIdField.setKeyListener(null);
        // An exact string match is needed, so for example "1.2" and "1.2.0" still show the update
        // button.
        if(currentVersion.equals(newVersion))
            updateButton.setVisibility(View.GONE);
        // An HTML anchor that uses the translated hint as its text; LinkMovementMethod below makes
        // it respond to taps.
        String linkHtml = "<font><a href='" + telegramLink + "'>" + getResources().getString(R.string.join_tele_hint) + "</a></font>";
        joinTelegramView.setMovementMethod(LinkMovementMethod.getInstance());
        joinTelegramView.setLinkTextColor(getResources().getColor(R.color.colorBubble));
        Spanned spanned = Html.fromHtml(linkHtml);
        joinTelegramView.setText(spanned);
        // The link is only shown while the VPN is running.
        if(!Service.isRunning(this))
            joinTelegramView.setText(getResources().getString(R.string.join_tele_hint));
        else
            joinTelegramView.setText(spanned);
    }

    void closeActivity()
    {
        finish();
    }

    void openAccountScreen()
    {
        AccountService.openAccount(this);
    }

    /**
     * Only warns; nothing else changes when the VPN is off.
     */
    void warnIfVpnOff()
    {
        if(!Service.isRunning(this))
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.open_vpn_hint));
    }

    private void applyTypeface()
    {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-Medium.ttf");
        titleView.setTypeface(typeface);
        currentVersionField.setTypeface(typeface);
        newVersionField.setTypeface(typeface);
        deviceIdField.setTypeface(typeface);
        updateButton.setTypeface(typeface);
    }
}
