/*
 * Extends UpdateNoticeActivity to bind its view fields from the activity_about layout and attach
 * click handlers, using the AndroidAnnotations notifier pattern. onCreate makes viewHelper the
 * current notifier while initWindow registers this activity and while super.onCreate runs, then
 * restores the previous notifier. The later setContentView call goes through the overrides below,
 * which fire viewHelper, so onViewChanged runs once the views exist. The window is also switched
 * to fullscreen before the parent's onCreate runs.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jalsaro.tulingx.R;

public final class AboutActivity_ extends UpdateNoticeActivity
        implements HasViews, OnViewChangedListener
{
    /**
     * Holds the listeners registered while it was the current notifier, which is this activity;
     * each setContentView override fires it.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // replaceNotifier installs viewHelper as the static current notifier and returns the one
        // it replaced, so the registration in initWindow lands in viewHelper.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier( viewHelper );
        initWindow(savedInstanceState);
        super.onCreate( savedInstanceState );
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which triggers onViewChanged with the inflated views.
        setContentView(R.layout.activity_about);
    }

    @Override
    public <T extends View> T internalFindViewById( int id )
    {
        // Lets the notifier's listeners resolve ids against this activity; an id absent from the
        // layout yields null.
        return findViewById( id );
    }

    private void initWindow( Bundle savedInstanceState )
    {
        // Registers with whichever notifier is current, which onCreate has just set to viewHelper.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Fired after super so the new hierarchy is in place when onViewChanged looks up ids.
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
        // The fields belong to UpdateNoticeActivity; an id missing from the layout leaves its
        // field null, which the checks below guard before attaching listeners.
        titleView = (TextView) v.internalFindViewById(R.id.about_title);
        backButton = (ImageView) v.internalFindViewById(R.id.backBtn);
        currentVersionField = (EditText) v.internalFindViewById(R.id.current_version);
        newVersionField = (EditText) v.internalFindViewById(R.id.new_version);
        deviceIdField = (EditText) v.internalFindViewById(R.id.device_id);
        updateButton = (Button) v.internalFindViewById(R.id.upgradeBtn);
        joinTelegramView = (TextView) v.internalFindViewById(R.id.joinTelegramBtn);

        if( backButton != null )
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    closeActivity();
                }
            });
        }

        if( updateButton != null )
        {
            updateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    openAccountScreen();
                }
            });
        }

        if( joinTelegramView != null )
        {
            joinTelegramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    warnIfVpnOff();
                }
            });
        }

        // Called last, after every field has been assigned.
        populateViews();
    }
}
