/*
 * Sends page console messages to LogUtil. Returning true marks them as handled, so the WebView
 * does not log them itself.
 */
package com.rensaria.micro.widget;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.rensaria.micro.helper.LogUtil;

public class H5WebChromeClient extends WebChromeClient {

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    LogUtil.info("console: " + consoleMessage.message());
    return true;
  }
}
