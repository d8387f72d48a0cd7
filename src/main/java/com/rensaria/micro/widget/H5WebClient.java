/*
 * Keeps http and https navigation inside the WebView and hands every other scheme to the system as
 * an ACTION_VIEW intent.
 */
package com.rensaria.micro.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensaria.micro.helper.LogUtil;

public class H5WebClient extends WebViewClient {

  private final Activity activity;

  public H5WebClient(Activity activity, String gameUrl) {
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url.startsWith("http://") || url.startsWith("https://")) {
      return false;
    }
    // tel:、mailto: 及应用自己的 scheme 交给系统处理
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      LogUtil.info("no activity for " + url);
    }
    // Returns true even when no app handled the URL, so the WebView never tries to load the scheme
    // itself.
    return true;
  }
}
