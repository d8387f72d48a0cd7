/*
 * JavaScript bridge for login, registration and real-name verification, with each call going
 * through LoginManager. A successful login writes the user cookies for the game URL and reloads
 * the game.
 */
package com.rensaria.micro.jsinterface;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rensaria.micro.R;
import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.login.LoginResult;

public class LoginJsInterface {

  private final Activity activity;
  private final WebView webView;

  private final OperateCenter.ValidateListener validateListener = new OperateCenter.ValidateListener() {
    @Override
    public void onValidateFinished(LoginResult result) {
      // Failed results change nothing and leave the current page as it is.
      if (!result.isSuccess()) {
        return;
      }
      // 登录成功：写入用户 Cookie 并重新加载游戏
      CookieUtils.setUserCookie(activity, result);
      // WebView methods must be called on its UI thread, which is why the reload is posted there.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webView.clearHistory();
          webView.loadUrl(activity.getString(R.string.game_url));
        }
      });
    }
  };

  public LoginJsInterface(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public void login() {
    LoginManager.getInstance().login(activity, validateListener);
  }

  @JavascriptInterface
  public void register() {
    LoginManager.getInstance().register(activity, validateListener);
  }

  @JavascriptInterface
  public void realNameVerify(String url, String title) {
    // Forwards the game's current cookies so the verification page opens with them.
    String cookies = CookieManager.getInstance().getCookie(activity.getString(R.string.game_url));
    LoginManager.getInstance().realNameVerify(activity, url, cookies, title);
  }
}
