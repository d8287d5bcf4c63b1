/*
 * Starts a chooser, titled with the share_option string, for a plain-text send intent. Its text is
 * the share_message string with the caller's text appended. The Activity given at construction
 * supplies both strings and starts the chooser.
 */
package org.jalsaro.tulingx.model;

import android.app.Activity;
import android.content.Intent;

import org.jalsaro.tulingx.R;

/**
 * Offers the app's share text, followed by the given text, to the apps that can send it.
 */
public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_message) + text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_option)));
    }
}
