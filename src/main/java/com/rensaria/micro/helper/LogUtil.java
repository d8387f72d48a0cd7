/*
 * Writes info-level messages to Logcat under one tag.
 */
package com.rensaria.micro.helper;

import android.util.Log;

public class LogUtil {

  private static final String TAG = "h5game";

  public static void info(String msg) {
    Log.i(TAG, msg);
  }
}
