/*
 * Shows a restart prompt with a combined warning text and two buttons, and reports the user's
 * choice to the launching activity. onCreate loads activity_premium_restart, stops outside touches
 * from closing it, then setupViews fills the text and attaches the handlers. Choosing later just
 * finishes, so the caller receives the default cancelled result, while choosing now returns result
 * code 10222 with an empty Intent.
 */
package org.jalsaro.tulingx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.jalsaro.tulingx.R;

public class PremiumRestartActivity
  extends Activity
{
  /**
   * Joins three string resources into one warning text; must run after setContentView, because
   * findViewById would otherwise return null.
   */
  public final void setupViews()
  {
    ((TextView)findViewById(R.id.premium_work_warning)).setText(getResources().getString(R.string.premium_work_warning_hint1) + getResources().getString(R.string.premium_work_warning_hint2) + getResources().getString(R.string.premium_work_warning_hint3));
    ((Button)findViewById(R.id.later_restart)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // No result is set here, so the caller's onActivityResult sees the cancelled code.
        PremiumRestartActivity.this.finish();
      }
    });
    ((Button)findViewById(R.id.restart_now)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent data = new Intent();
        // This code is what distinguishes restart-now from the cancelled result of the other
        // button.
        PremiumRestartActivity.this.setResult(10222, data);
        PremiumRestartActivity.this.finish();
      }
    });
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    return super.dispatchTouchEvent(ev);
  }
  
  @Override
  public void finish()
  {
    super.finish();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_premium_restart);
    // Prevents an outside tap from dismissing the prompt without a choice.
    setFinishOnTouchOutside(false);
    setupViews();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
}
