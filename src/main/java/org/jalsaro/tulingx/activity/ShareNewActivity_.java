/*
 * Binds the share screen's views into fields of ShareNewActivity and wires its buttons once a
 * layout is set. onCreate makes injector the current OnViewChangedNotifier while setFullscreen
 * registers this activity and super.onCreate runs, then restores the previous notifier. Setting
 * activity_new_share through the overridden setContentView calls notifyViewChanged. That runs
 * onViewChanged, which fills four platform titles, a slider, a ViewPager and two buttons, attaches
 * back and share handlers and calls initViews.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import base.client.app.activity.ShareNewActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import org.jalsaro.tulingx.R;

public final class ShareNewActivity_ extends ShareNewActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ShareNewActivity_()
    {
    }

    public final void setFullscreen(Bundle bundle)
    {
        // Registration reaches injector only because onCreate made it the current notifier first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // findViewById returns null when the id is not in the current content, and the caller's
        // cast then yields null too.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews views)
    {
        iosTitle = (TextView)views.internalFindViewById(R.id.title_ios);
        androidTitle = (TextView)views.internalFindViewById(R.id.title_android);
        windowsTitle = (TextView)views.internalFindViewById(R.id.title_windows);
        macTitle = (TextView)views.internalFindViewById(R.id.title_mac);
        // No cast is written here because internalFindViewById infers its generic type from the
        // field being assigned.
        platformSlider = views.internalFindViewById(R.id.platform_slider);
        platformViewPager = (ViewPager)views.internalFindViewById(R.id.platform_viewpager);
        backButton = (ImageView)views.internalFindViewById(R.id.backBtn);
        shareButton = (Button)views.internalFindViewById(R.id.shareBtn);
        // Each button gets its handler only when the layout contains it, so a missing id leaves
        // the button unwired without throwing.
        if(backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onBackClick();
                }

            });
        if(shareButton != null)
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onShareClick();
                }

            });
        // initViews runs last, after every field above has been assigned.
        initViews();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The value replaceNotifier returns is restored right after super.onCreate, so the injector is in
        // place only for setFullscreen and super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        setFullscreen(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_new_share);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Each overload notifies after the superclass call, so the lookups run against the content
        // just set.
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
