/*
 * Frame that owns one full-size WebView with JavaScript and DOM storage turned on. It is built
 * from XML through the attribute constructor and exposes the WebView so callers can set its
 * client.
 */
package cn.m4399.common.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebFrame extends FrameLayout {

  private final WebView webView;

  public WebFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
    webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public WebView getWebView() {
    return webView;
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }
}
