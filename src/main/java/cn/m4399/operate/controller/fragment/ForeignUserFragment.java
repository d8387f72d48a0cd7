/*
 * Shows a web page in the inherited web frame after seeding the cookie store for that page.
 * loadPage reads the page address and a cookie string from the fragment arguments, writes the
 * cookies, and sets up a page-finished client, a script bridge and a back-key listener before
 * loading. onViewCreated titles the navigation bar from the same arguments. Every exit path,
 * whether the hardware back key, the bar's back button or a matching script message, finishes the
 * host activity instead of moving back through the web view's history.
 */
package cn.m4399.operate.controller.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.SdkLogger;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.widget.NavigationBarView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持实名认证的视图
 */

public class ForeignUserFragment extends WebViewFragment {

  @Override
  @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
  protected void loadPage() {
    // Arguments are required: a fragment created without a bundle fails here with a
    // NullPointerException.
    Bundle arguments = getArguments();
    final String url = arguments.getString("ForeignUserFragment.KEY_FOREIGN_USER_URL");
    String previousCookies = arguments.getString("ForeignUserFragment.KEY_PREVIOUS_COOKIES");
    SdkLogger.logf("+++++++: %s", url);
    // Cookies are written before the client is set and before loadUrl, so the first request for
    // the page already carries them.
    syncCookies(url, previousCookies);
    WebView webView = webFrame.getWebView();

    // 页面加载完成后隐藏加载视图
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Runs for every page that finishes, including later navigations; once hidden, the loading
        // view stays gone because nothing here shows it again.
        if (loadingView.getVisibility() == View.VISIBLE) {
          loadingView.setVisibility(View.GONE);
        }
      }
    });

    // Page script reaches ForeignJsInterface.finishActivity through the global name "android".
    webView.addJavascriptInterface(new ForeignJsInterface(), "android");
    // 拦截返回键，直接关闭宿主页面
    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consuming the back key-down stops the web view from handling it, so back always closes
        // the host rather than stepping back a page.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
          closeHostActivity();
          return true;
        }
        return false;
      }
    });

    webView.loadUrl(url);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle arguments = getArguments();

    // 设置标题
    NavigationBarView navigationBar = contentView.findViewById(ResourceUtils.getId("webview_navigation_bar"));
    // When no title key was passed, the shared account-login string is used.
    navigationBar.setTitle(arguments.getString("ForeignUserFragment.KEY_FRAGMENT_TITLE",
        ResourceUtils.loadString("m4399loginsdk_login_account_login")));
    // 设置返回处理事件
    navigationBar.setOnBackClickListener(new NavigationBarView.OnBackClickListener() {
      @Override
      public void onBackClick() {
        closeHostActivity();
      }
    });
  }

  @Override
  protected void bindRedirectHandler() {
    // 不做处理，不需要监听 redirectUrl
  }

  /**
   * The whole cookie string is set against the page address in one call.
   * CookieSyncManager.createInstance must run before its getInstance, which would otherwise throw.
   * Any exception is printed and swallowed, so on failure the page still loads, just without those
   * cookies.
   */
  private void syncCookies(String url, String previousCookies) {
    // 为登陆页面设置Cookie
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      CookieSyncManager.createInstance(getActivity());
      cookieManager.setAcceptCookie(true);

      cookieManager.setCookie(url, previousCookies);

      CookieSyncManager.getInstance().sync();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void closeHostActivity() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.finish();
    }
  }

  /**
   * finishActivity expects JSON object text and closes the host only for code 100 with action
   * "idcardVerify". For example {"code":100,"action":"idcardVerify"} finishes, while a missing
   * code reads as 0 through optInt and is ignored. Malformed text is printed and otherwise
   * ignored.
   */
  private class ForeignJsInterface {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void finishActivity(String jsonData) {
      try {
        JSONObject object = new JSONObject(jsonData);
        int code = object.optInt("code");
        String action = object.optString("action");
        if (code == 100 && "idcardVerify".equals(action)) {
          FragmentActivity activity = getActivity();
          if (activity != null) {
            activity.finish();
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
