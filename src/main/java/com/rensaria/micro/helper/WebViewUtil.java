/*
 * Pairs WebView resume and pause with timer control; pauseTimers and resumeTimers act on every
 * WebView in the process.
 */
package com.rensaria.micro.helper;

import android.webkit.WebView;

public class WebViewUtil {

  public static void onResume(WebView webView) {
    webView.onResume();
    webView.resumeTimers();
  }

  public static void onPause(WebView webView, boolean finishing) {
    // 退出时停掉页面，游戏声音立即停止
    if (finishing) {
      webView.loadUrl("about:blank");
    }
    webView.onPause();
    webView.pauseTimers();
  }
}
