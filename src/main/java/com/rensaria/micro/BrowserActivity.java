/*
 * Shows the URL from the "URL" extra in a full-screen WebView with JavaScript on. Back walks the
 * page history first and closes the screen only when no history is left.
 */
package com.rensaria.micro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.rensaria.micro.widget.H5WebClient;

public class BrowserActivity extends Activity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new H5WebClient(this, null));
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("URL"));
  }

  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
}
