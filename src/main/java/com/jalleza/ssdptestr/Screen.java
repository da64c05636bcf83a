/*
 * Base activity for the app's screens. It hands itself to the shared AndroidUtils instance on
 * create and start, and keeps that instance's activity count in step with start and stop. It also
 * handles the home and back keys, builds the up-navigation intent from a registered parent class,
 * and offers helpers for exiting, setting the title and adding divider lines.
 */
package com.jalleza.ssdptestr;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

// This class represents a generic AppCompatActivity class, and adds some extra utility.

public class Screen extends AppCompatActivity {

  // callExit = false will prevent System.exit() from being called on closedown.
  protected boolean callExit = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidUtils.getInstance().setActivity(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registering again on start makes an activity that returns to the foreground the one handed
    // over once more, not only when it is first created.
    AndroidUtils.getInstance().setActivity(this);
    // Each increment here is matched by the decrement in onStop, so the count tracks started
    // screens.
    AndroidUtils.getInstance().incNumActivities();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AndroidUtils.getInstance().decNumActivities();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean eventHandled;

    switch (keyCode) {

      // Home/exit key.
      case KeyEvent.KEYCODE_HOME:
        // Home runs the full exit path and reports the key as consumed.
        exitApp();
        eventHandled = true;
        break;

      // Back key.
      case KeyEvent.KEYCODE_BACK:
        finish(); // and carry on to the previous activity.
        eventHandled = true;
        break;

      default:
        eventHandled = super.onKeyDown(keyCode, event);
        break;

    }
    return eventHandled;
  }

  // Use the registered parent activity class, if there is one.
  @Override
  public Intent getSupportParentActivityIntent() {
    // A null registered class falls back to the parent declared for this activity.
    if (AndroidUtils.getInstance().getParentActivityClass() != null) {
      return new Intent(this, AndroidUtils.getInstance().getParentActivityClass());
    } else {
      return super.getSupportParentActivityIntent();
    }
  }

  void exitApp() {
    AndroidUtils.getInstance().appCleanup();
    finish();
    // callExit defaults to false, so the process is only ended when a subclass sets it.
    if (callExit) {
      System.exit(0);
    }
  }

  void setTitle(String title) {
    getSupportActionBar().setTitle(title);
  }

  void createHorizontalDivider(LinearLayout parentLayout, int dividerColour) {
    // getDimension already returns pixels and COMPLEX_UNIT_PX leaves the value unchanged; the cast
    // truncates, so 2.7 becomes 2.
    int divider_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.hor_div_height), getResources().getDisplayMetrics());
    int divider_margin_vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.hor_div_y_margin), getResources().getDisplayMetrics());
    ImageView horizontal_divider = new ImageView(this);
    LinearLayout.LayoutParams imageParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, divider_height);
    imageParams.setMargins(0, divider_margin_vertical, 0, divider_margin_vertical);
    horizontal_divider.setLayoutParams(imageParams);
    horizontal_divider.setBackgroundColor(dividerColour);
    parentLayout.addView(horizontal_divider);
  }
}
