package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import base.client.app.activity.NoticeActivity;

import g.a.a.a.a_2;
import g.a.a.a.b_2;
import g.a.a.a.c_2;

import org.jalsaro.tulingx.R;

public final class NoticeActivity_ extends NoticeActivity
    implements a_2, b_2
{

    public final c_2 injector = new c_2();

    public NoticeActivity_()
    {
    }

    public final void setFullscreen(Bundle bundle)
    {
        c_2.b(this);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, set before any content view exists.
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
        noticeListView = (ListView)views.d(R.id.notice_listview);
        backButton = (ImageView)views.d(R.id.backBtn);
        // A layout without backBtn leaves the field null and gets no listener.
        if(backButton != null)
            backButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onBackClick();
                }

            });
        // Runs last, so the fields above are already assigned.
        initViews();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // What c_2.c returns is handed back to c_2.c right after super.onCreate, so the swap
        // covers only setFullscreen and super.onCreate.
        c_2 previousNotifier = c_2.c(injector);
        setFullscreen(bundle);
        super.onCreate(bundle);
        c_2.c(previousNotifier);
        setContentView(R.layout.activity_notice);
    }

    @Override
    public void setContentView(int i)
    {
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
