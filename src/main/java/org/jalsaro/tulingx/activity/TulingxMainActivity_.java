/*
 * Binds the views of TulingxMainActivity through the AndroidAnnotations notifier API. During
 * onCreate it installs its own OnViewChangedNotifier as the current one, registers itself with it,
 * sets the window fullscreen, runs the parent onCreate and then restores the previous notifier.
 * Every setContentView overload calls the parent and then notifies viewInjector, which calls back
 * onViewChanged. That method looks up the views by id into the parent's fields, attaches click
 * handlers and finally calls initialize. So the parent's view fields are filled only once a
 * content view has been set.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.view.LoadingView;

public final class TulingxMainActivity_
    extends TulingxMainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered while it is the current notifier, which here is only this
     * activity.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle)
    {
        // replaceNotifier returns the notifier it replaces, so it can be put back once the
        // parent's onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // Must come after the swap, so the listener registration inside lands in viewInjector and
        // not in the previous notifier.
        setFullscreen(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the old notifier is back, but it still reaches onViewChanged, because
        // the overrides notify the viewInjector field directly.
        setContentView(R.layout.activity_tulingx_main);
    }

    /**
     * The lookup that onViewChanged calls through HasViews; the result is cast to whatever view
     * type the caller assigns it to.
     */
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Notifying after the parent has inflated the layout ensures every id lookup in
        // onViewChanged finds the new views.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    // Binds the layout's views and click handlers once the content view is set.
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        versionText = (TextView) hasViews.internalFindViewById(R.id.versionNum);
        drawerLayout = (DrawerLayout) hasViews.internalFindViewById(R.id.drawerLayout);
        drawerPane = (RelativeLayout) hasViews.internalFindViewById(R.id.drawerPane);
        menuList = (ListView) hasViews.internalFindViewById(R.id.drawerList);
        // The layout ids are used as they stand; topBar and bottomBar are kept as plain View, with
        // no cast.
        topBar = hasViews.internalFindViewById(R.id.feedError);
        bottomBar = hasViews.internalFindViewById(R.id.feedView);
        serverIcon = (ImageView) hasViews.internalFindViewById(R.id.menuIcon);
        countryFlag = (ImageView) hasViews.internalFindViewById(R.id.countryIcon);
        loadingView = (LoadingView) hasViews.internalFindViewById(R.id.mainLoadingView);
        connectButton = (Button) hasViews.internalFindViewById(R.id.btn_connection);
        statusTitle = (TextView) hasViews.internalFindViewById(R.id.tv_message_top_text);
        statusHint = (TextView) hasViews.internalFindViewById(R.id.tv_message_bottom_text);
        // Kept local because it is needed only to attach the drawer-closing handler.
        View backButton = hasViews.internalFindViewById(R.id.backBtn);
        // A lookup returns null when the layout lacks that id, so each handler is attached only to
        // a view that was found.
        if(serverIcon != null)
            serverIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    openMenuDrawer();
                }
            });
        if(countryFlag != null)
            countryFlag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    selectServerFromDrawer();
                }
            });
        if(backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    closeDrawer();
                }
            });
        if(connectButton != null)
            connectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    switchTulingx(view);
                }
            });
        // Runs last, after every field is assigned and every handler attached, so initialize can
        // use all of them.
        initialize();
    }

    /**
     * Besides setting the fullscreen flag, this registers the activity with whatever notifier is
     * current, which onCreate has just made viewInjector.
     */
    private void setFullscreen(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
