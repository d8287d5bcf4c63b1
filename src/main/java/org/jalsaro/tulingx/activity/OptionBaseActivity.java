/*
 * Fields and handlers for an e-mail option screen. The fields are package-private so that code in
 * this package can bind and call them. onTextChangedInput checks the whole text again on every
 * change, so deleting the "@" disables send again.
 */
package org.jalsaro.tulingx.activity;

import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * An option screen with an e-mail field: send is enabled only for an address with "@", and the
 * separator under the field is marked once it holds text.
 */
public class OptionBaseActivity extends AppCompatActivity {
    ImageView backButton;
    Button sendButton;
    EditText emailInput;
    View separator;

    void goBack() {
        finish();
    }

    void onTextChangedInput(CharSequence s, int start, int before, int count) {
        sendButton.setEnabled(s.toString().contains("@"));
    }

    void afterInputChanged(Editable s) {
        // An empty field clears the mark again, for example after the last char is deleted.
        separator.setSelected(s.length() > 0);
    }
}
