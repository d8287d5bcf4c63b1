/*
 * Binds the notice screen's views into fields of NoticeActivity once a layout is set. onCreate
 * installs injector as the current OnViewChangedNotifier, and setFullscreen registers this
 * activity with it. Each setContentView overload then calls notifyViewChanged, which runs
 * onViewChanged to look up the list and back button, attach the back handler and call initViews.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import base.client.app.activity.NoticeActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import org.jalsaro.tulingx.R;

public final class NoticeActivity_ extends NoticeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during onCreate, and each setContentView overload notifies it.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public NoticeActivity_()
    {
    }

    public final void setFullscreen(Bundle bundle)
    {
        // Registers with whichever notifier is current, which is injector only because onCreate
        // swapped it in before calling this.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The fullscreen flag is set before any content view exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Gives onViewChanged lookups through the HasViews interface; findViewById returns null
        // for an id absent from the current content.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews views)
    {
        noticeListView = (ListView)views.internalFindViewById(R.id.notice_listview);
        backButton = (ImageView)views.internalFindViewById(R.id.backBtn);
        // The null check skips the listener when the layout has no backBtn.
        if(backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onBackClick();
                }

            });
        // initViews runs after both fields are assigned, so it can rely on them.
        initViews();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // What replaceNotifier returns is handed back to replaceNotifier right after super.onCreate, so the swap
        // covers only setFullscreen and super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        setFullscreen(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Loading the layout goes through the overridden setContentView, which triggers
        // onViewChanged.
        setContentView(R.layout.activity_notice);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Notifying after the layout is in place is what lets each lookup in onViewChanged find
        // its view.
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }
}
