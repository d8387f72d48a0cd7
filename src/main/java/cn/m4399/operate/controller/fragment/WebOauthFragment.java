/*
 * Runs the web login page and turns its final redirect into a LoginResult for the session's
 * validate listener. loadPage builds the request address from the page config format, the client
 * settings, the stored username history and any extra parameters, then loads it.
 * bindRedirectHandler watches the configured redirect address. When a redirect carrying
 * refresh_token arrives, it reports one result, hides the soft keyboard and finishes the host
 * activity. loginHandled is the shared guard that limits that report to once per fragment
 * instance.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import cn.m4399.common.SdkLogger;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.model.UserHistory;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.RedirectCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.login.LoginPageConfig;
import cn.m4399.operate.login.LoginResult;
import cn.m4399.operate.login.OperateSession;

import java.util.Map;

/**
 * 登陆SDK采用的视图
 */

public class WebOauthFragment extends WebViewFragment {

  /**
   * Set on the first refresh_token redirect and never reset, so repeated redirects cause no
   * duplicate listener calls or finish attempts.
   */
  private boolean loginHandled;

  private String buildLoginUrl() {
    LoginPageConfig pageConfig = OperateSession.getInstance().getPageConfig();
    OperateConfig opConfig = OperateCenter.getInstance().getConfig();
    String redirectUrl = opConfig.getRedirectUrl();
    // 构建登录Url
    String customUrl = pageConfig.getCustomUrl();
    // A non-null custom format always wins, even if it is empty. The chosen format receives its
    // arguments in order: client id, redirect address, "TOKEN", "LOGIN".
    String urlFormat = customUrl != null ? customUrl : pageConfig.getDefaultUrl();

    String reqUrl = String.format(urlFormat, // url
        opConfig.getClientID(), // client_id
        redirectUrl, // redirect_uri
        "TOKEN", // response_type
        "LOGIN" // client_auth
    );

    StringBuilder requestUrl = new StringBuilder(reqUrl);
    // 读取SDK提供的历史登录信息
    UserHistory userHistory = OperateSession.getInstance().getUserHistory();
    // Stored names are comma-separated. For example "amy,bob" is appended as
    // "&username_history=amy|bob", and the final replace turns that into "amy%7Cbob".
    if (userHistory != null && userHistory.getUsernames() != null && !userHistory.getUsernames().equals("")) {
      requestUrl.append("&username_history=");
      requestUrl.append(userHistory.getUsernames().replace(",", "|"));
      SdkLogger.log("web reqUrl : " + requestUrl);
    }

    Map<String, String> extra = opConfig.getExtra();

    if (extra != null) {
      for (Map.Entry<String, String> entry : extra.entrySet()) {
        // Entries with an empty key or value are skipped. Others are appended as given, with no
        // encoding beyond the '|' replacement below.
        if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
          requestUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }
      }
    }

    // The replace covers the whole address, including any '|' from the format or the extra values.
    return requestUrl.toString().replace("|", "%7C");
  }

  @Override
  public void bindRedirectHandler() {
    // 监听授权页面的回调地址
    setRedirectHandler(OperateCenter.getInstance().getConfig().getRedirectUrl(), new RedirectCallback() {
      @Override
      public void onRedirect(WebView view, String url) {
        SdkLogger.logf("======: %s", loginHandled);
        // Redirects without refresh_token return before the guard, so they do not use up the
        // one-time handling.
        if (!url.contains("refresh_token=")) {
          return;
        }

        // 识别出 refresh_token，这表示登录过程完成，需要关闭login页面
        if (!loginHandled) {
          loginHandled = true;

          // Starts as success and is replaced by code 257 with the network-error text when
          // checkOauthToken rejects the redirect address.
          LoginResult rsp = new LoginResult(0, ResourceUtils.getString("m4399loginsdk_login_success_web_login"));
          // 检测信息完整后，返回调用。
          if (!rsp.checkOauthToken(url)) {
            rsp = new LoginResult(257, ResourceUtils.getString("m4399loginsdk_register_failure_web_network_error"));
          }
          OperateCenter.ValidateListener listener = OperateSession.getInstance().getValidateListener();
          if (listener != null) {
            // The keyboard is hidden only when a listener exists and the activity has a focused
            // view. The activity is finished whether or not there is a listener.
            if (getActivity() != null) {
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
              }
            }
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
      public void onError(WebView view, String url) {

      }
    });
  }

  @Override
  public void loadPage() {
    // The built address is kept in the inherited targetUrl before it is loaded through the web
    // frame.
    targetUrl = buildLoginUrl();
    webFrame.loadUrl(targetUrl);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setNavigationTitle(ResourceUtils.getText("m4399loginsdk_login_account_login"));
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
