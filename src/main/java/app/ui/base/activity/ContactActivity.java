/*
 * Contact screen: updateViews fills the title, the address and the join label from string
 * resources, and goBack closes the screen. All four views must be bound before updateViews runs,
 * or it throws NullPointerException.
 */
package app.ui.base.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.jalsaro.tulingx.R;

/**
 * Shows how to reach the team: the contact address and the Telegram group.
 */
public class ContactActivity extends AppCompatActivity {
    protected TextView contactTitle;
    protected TextView contactEmail;
    protected ImageView backBtn;
    protected TextView joinTelegramBtn;

    protected void goBack() {
        finish();
    }

    protected void updateViews() {
        contactTitle.setText(R.string.contact_option);
        contactEmail.setText(R.string.contact_email);
        joinTelegramBtn.setText(R.string.join_tele_hint);
    }
}
