/*
 * Handler bound to the main looper, so its messages run on the UI thread.
 */
package com.rensaria.micro.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程的 Handler，不持有 Activity 的引用，避免内存泄漏
 */
public class WeakHandler extends Handler {

  public WeakHandler() {
    super(Looper.getMainLooper());
  }
}
