/*
 * Sends debug messages to Logcat under one fixed tag. logf formats with String.format first and
 * throws on a bad pattern.
 */
package cn.m4399.common;

import android.util.Log;

public class SdkLogger {

  private static final String TAG = "m4399sdk";

  public static void log(String msg) {
    Log.d(TAG, msg);
  }

  public static void logf(String format, Object... args) {
    log(String.format(format, args));
  }
}
