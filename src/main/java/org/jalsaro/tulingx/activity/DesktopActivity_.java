/*
 * Extends OptionBaseActivity to bind its back button, send button, email field and separator from
 * the desktop_option layout, using the same notifier sequence as the other activities. onCreate
 * swaps in viewHelper around listener registration and the parent's onCreate, restores the
 * previous notifier, then sets the content view, whose override fires onViewChanged. That callback
 * attaches a back handler and forwards every edit of the email field to the parent's
 * onTextChangedInput and afterInputChanged.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jalsaro.tulingx.R;

public final class DesktopActivity_ extends OptionBaseActivity
        implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // viewHelper is current only during the next two calls, so this activity registers with
        // its own notifier and the previous one is restored before content is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier( viewHelper );
        initWindow(savedInstanceState);
        super.onCreate( savedInstanceState );
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.desktop_option);
    }

    @Override
    public <T extends View> T internalFindViewById( int id )
    {
        return findViewById( id );
    }

    private void initWindow( Bundle savedInstanceState )
    {
        // Only registers the listener; unlike the about screen, no window flags are changed here.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Notifies after super so the inflated views can be found in onViewChanged.
        viewHelper.notifyViewChanged( this );
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged( this );
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged( this );
    }

    @Override
    public void onViewChanged( HasViews v )
    {
        // Any id absent from the layout leaves the field null; the back and text-watcher wiring
        // checks for that.
        backButton = (ImageView) v.internalFindViewById(R.id.backBtn);
        sendButton = (Button) v.internalFindViewById(R.id.sendBtn);
        emailInput = (EditText) v.internalFindViewById(R.id.emailInput);
        // Kept as a plain View, so no cast is needed.
        separator = v.internalFindViewById(R.id.separator);

        if( backButton != null )
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    goBack();
                }
            });
        }

        TextView textView;

        // Same id as emailInput, fetched again as a TextView; the watcher therefore ends up on the
        // email field.
        textView = (TextView) v.internalFindViewById(R.id.emailInput);
        if( textView != null )
        {
            textView.addTextChangedListener(new TextWatcher() {
                // Left empty; only the during- and after-change events are forwarded.
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Passes the framework's arguments through unchanged.
                    onTextChangedInput(s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires after each edit has been applied to the text.
                    afterInputChanged(s);
                }
            });
        }
    }
}
