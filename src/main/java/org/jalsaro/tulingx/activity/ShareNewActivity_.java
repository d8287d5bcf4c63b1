package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import base.client.app.activity.ShareNewActivity;

import g.a.a.a.a_2;
import g.a.a.a.b_2;
import g.a.a.a.c_2;

import org.jalsaro.tulingx.R;

public final class ShareNewActivity_ extends ShareNewActivity
    implements a_2, b_2
{

    public final c_2 injector = new c_2();

    public ShareNewActivity_()
    {
    }

    public final void setFullscreen(Bundle bundle)
    {
        c_2.b(this);
        getWindow().setFlags(1024, 1024);
    }

    @Override
    public <T extends View> T d(int i)
    {
        return findViewById(i);
    }

    @Override
    public void g(a_2 views)
    {
        iosTitle = (TextView)views.d(R.id.title_ios);
        androidTitle = (TextView)views.d(R.id.title_android);
        windowsTitle = (TextView)views.d(R.id.title_windows);
        macTitle = (TextView)views.d(R.id.title_mac);
        // No cast here; the result type is inferred from the field.
        platformSlider = views.d(R.id.platform_slider);
        platformViewPager = (ViewPager)views.d(R.id.platform_viewpager);
        backButton = (ImageView)views.d(R.id.backBtn);
        shareButton = (Button)views.d(R.id.shareBtn);
        // Listeners are attached only when their view is in the layout; a missing id leaves the
        // field null.
        if(backButton != null)
            backButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onBackClick();
                }

            });
        if(shareButton != null)
            shareButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onShareClick();
                }

            });
        // Runs after all lookups, so every field is already assigned.
        initViews();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The value c_2.c returns is restored right after super.onCreate, so the injector is in
        // place only for setFullscreen and super.onCreate.
        c_2 previousNotifier = c_2.c(injector);
        setFullscreen(bundle);
        super.onCreate(bundle);
        c_2.c(previousNotifier);
        setContentView(R.layout.activity_new_share);
    }

    @Override
    public void setContentView(int i)
    {
        // super runs first so the new layout's views can be found; all three overloads follow this
        // order.
        super.setContentView(i);
        injector.a(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        injector.a(this);
    }
}
