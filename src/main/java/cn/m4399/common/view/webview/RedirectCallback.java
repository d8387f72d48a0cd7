/*
 * Receives intercepted redirect URLs and main-page load errors from a WebView.
 */
package cn.m4399.common.view.webview;

import android.webkit.WebView;

public interface RedirectCallback {

  void onRedirect(WebView view, String url);

  void onError(WebView view, String url);
}
