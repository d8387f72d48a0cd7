/*
 * Runs the web registration page and reports its outcome once through the session's validate
 * listener. loadPage builds the request address from the custom page format, the client settings
 * and any extra parameters, then loads it. The redirect handler waits for a redirect carrying
 * refresh_token, turns it into a LoginResult with code 1 or 258, reports it, and finishes the host
 * activity. registerHandled is the one-time guard shared across redirects.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.RedirectCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.login.LoginPageConfig;
import cn.m4399.operate.login.LoginResult;
import cn.m4399.operate.login.OperateSession;

import java.util.Map;

/**
 * 注册SDK采用的视图
 */

public class WebRegisterFragment extends WebViewFragment {

  private boolean registerHandled;

  /**
   * Unlike login, this always formats getCustomUrl with "REGISTER" and adds no username history,
   * so the page config must hold a custom format here.
   */
  private String buildRegisterUrl() {
    LoginPageConfig pageConfig = OperateSession.getInstance().getPageConfig();
    OperateConfig opConfig = OperateCenter.getInstance().getConfig();
    String redirectUrl = opConfig.getRedirectUrl();
    // 构建注册Url
    String reqUrl = String.format(pageConfig.getCustomUrl(), // url
        opConfig.getClientID(), // client_id
        redirectUrl, // redirect_uri
        "TOKEN", // response_type
        "REGISTER" // client_auth
    );

    StringBuilder requestUrl = new StringBuilder(reqUrl);

    Map<String, String> extra = opConfig.getExtra();

    // Extra parameters follow the same rule as login: empty keys or values are skipped, and '|' is
    // later encoded as %7C.
    if (extra != null) {
      for (Map.Entry<String, String> entry : extra.entrySet()) {
        if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
          requestUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }
      }
    }

    return requestUrl.toString().replace("|", "%7C");
  }

  @Override
  public void bindRedirectHandler() {
    // 监听注册页面的回调地址
    setRedirectHandler(OperateCenter.getInstance().getConfig().getRedirectUrl(), new RedirectCallback() {
      @Override
      public void onRedirect(WebView view, String url) {
        if (!url.contains("refresh_token=")) {
          return;
        }
        // Set on the first refresh_token redirect and never cleared, so later redirects with
        // refresh_token are ignored.
        if (!registerHandled) {
          registerHandled = true;

          // 识别出 refresh_token，这表示注册过程完成
          LoginResult rsp = new LoginResult(1, ResourceUtils.getString("m4399loginsdk_login_success_web_register"));
          // 检测信息完整后，返回调用。
          if (!rsp.checkRegisterToken(url)) {
            // When checkRegisterToken rejects the redirect address, the result becomes code 258
            // with the network-error text.
            rsp = new LoginResult(258, ResourceUtils.getString("m4399loginsdk_register_failure_web_network_error"));
          }
          OperateCenter.ValidateListener listener = OperateSession.getInstance().getValidateListener();
          // No keyboard handling here, and the activity is finished even when no listener is
          // registered.
          if (listener != null) {
            listener.onValidateFinished(rsp);
          }

          // 关闭自己
          Activity activity = getActivity();
          if (activity != null) {
            activity.finish();
          }
        }
      }

      @Override
      public void onError(WebView view, String failingUrl) {

      }
    });
  }

  @Override
  public void loadPage() {
    targetUrl = buildRegisterUrl();
    webFrame.loadUrl(targetUrl);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setNavigationTitle(ResourceUtils.getText("m4399loginsdk_login_account_register"));
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
