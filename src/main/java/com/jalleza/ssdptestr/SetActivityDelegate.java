package com.jalleza.ssdptestr;

import android.app.Activity;

// Android delegate - used for setting the activity object.
interface SetActivityDelegate {
  /**
   * Implementers receive the activity to treat as current.
   */
  void setActivity(Activity activity);
}
