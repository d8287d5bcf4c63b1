/*
 * Switches the contact screen to fullscreen and binds its views once its layout is set. onCreate
 * makes injectionHelper the current notifier, registers this activity with it through
 * setupFullscreen, runs the parent creation, restores the earlier notifier, then loads
 * activity_contact. Each setContentView overload notifies injectionHelper, which calls
 * onViewChanged to look up the title, email, back and Telegram views, wire the back button and
 * call updateViews.
 */
package org.jalsaro.tulingx.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.base.activity.ContactActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import org.jalsaro.tulingx.R;

public final class ContactActivity_
  extends ContactActivity
  implements HasViews, OnViewChangedListener
{
  /**
   * Holds this activity as its listener, so notifyViewChanged on it leads to onViewChanged.
   */
  public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
  
  public final void setupFullscreen(Bundle savedInstanceState)
  {
    // Registers with whichever notifier is current, so this must run while injectionHelper is
    // swapped in or the listener would land on another notifier.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
  
  @Override
  public <T extends View> T internalFindViewById(int resId)
  {
    return findViewById(resId);
  }
  
  @Override
  public void onViewChanged(HasViews view)
  {
    this.contactTitle = ((TextView)view.internalFindViewById(R.id.contact_title));
    this.contactEmail = ((TextView)view.internalFindViewById(R.id.contact_email));
    this.backBtn = ((ImageView)view.internalFindViewById(R.id.backBtn));
    this.joinTelegramBtn = ((TextView)view.internalFindViewById(R.id.joinTelegramBtn));
    // The lookup returns null when the layout has no backBtn, so the click handler is attached
    // only when the view exists.
    if (this.backBtn != null) {
      this.backBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          ContactActivity_.this.goBack();
        }
      });
    }
    // Runs after all four fields are assigned, so updateViews sees the bound views.
    updateViews();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Use this activity's notifier while initialising, then restore the previous one
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
    setupFullscreen(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Loaded after the notifier is restored, which still works because the override notifies
    // injectionHelper directly.
    setContentView(R.layout.activity_contact);
  }
  
  @Override
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
    this.injectionHelper.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
    this.injectionHelper.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view)
  {
    super.setContentView(view);
    this.injectionHelper.notifyViewChanged(this);
  }
}
