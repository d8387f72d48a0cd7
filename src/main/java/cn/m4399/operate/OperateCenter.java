/*
 * Process-wide entry point for the login, register and real-name pages. init stores the config,
 * gives ResourceUtils its context and gives the session a UserHistory. Each page call then builds
 * its arguments or session state and starts HostActivity with the matching Fragment class. Login
 * and register share one session slot, so starting one replaces the pending listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.common.controller.HostActivity;
import cn.m4399.common.model.UserHistory;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.operate.controller.fragment.ForeignUserFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;
import cn.m4399.operate.login.LoginPageConfig;
import cn.m4399.operate.login.LoginResult;
import cn.m4399.operate.login.OperateSession;

public class OperateCenter {

  private static OperateCenter instance;
  /**
   * Null until init runs; LoginManager checks this to decide whether to initialise.
   */
  private OperateConfig config;

  public interface ValidateListener {
    void onValidateFinished(LoginResult result);
  }

  public static synchronized OperateCenter getInstance() {
    if (instance == null) {
      instance = new OperateCenter();
    }
    return instance;
  }

  public OperateConfig getConfig() {
    return config;
  }

  /**
   * Must run before login or register, because both read string resources and the session history.
   */
  public void init(Context context, OperateConfig config) {
    this.config = config;
    ResourceUtils.init(context);
    OperateSession.getInstance().setUserHistory(new UserHistory(context));
  }

  public void login(Activity activity, ValidateListener listener) {
    // Login fills only the default URL and register only the custom one, leaving the other null.
    LoginPageConfig pageConfig = new LoginPageConfig(ResourceUtils.getString("m4399loginsdk_login_url"), null);
    openValidatePage(activity, pageConfig, listener, WebOauthFragment.class);
  }

  public void register(Activity activity, ValidateListener listener) {
    LoginPageConfig pageConfig = new LoginPageConfig(null, ResourceUtils.getString("m4399loginsdk_register_url"));
    openValidatePage(activity, pageConfig, listener, WebRegisterFragment.class);
  }

  // 实名认证页面，title 为空时用默认标题
  public void openForeignUser(Activity activity, String url, String previousCookies, String title) {
    Bundle arguments = new Bundle();
    // The keys are plain strings, and the page Fragment must read them under the same names.
    arguments.putString("ForeignUserFragment.KEY_FOREIGN_USER_URL", url);
    arguments.putString("ForeignUserFragment.KEY_PREVIOUS_COOKIES", previousCookies);
    if (!TextUtils.isEmpty(title)) {
      arguments.putString("ForeignUserFragment.KEY_FRAGMENT_TITLE", title);
    }
    HostActivity.start(activity, ForeignUserFragment.class, arguments);
  }

  private void openValidatePage(Activity activity, LoginPageConfig pageConfig, final ValidateListener listener,
      Class<? extends Fragment> fragment) {
    final OperateSession session = OperateSession.getInstance();
    // 成功登录的用户名记入历史，再交给调用方
    session.begin(pageConfig, new ValidateListener() {
      @Override
      public void onValidateFinished(LoginResult result) {
        // Success means code 0 or 1. The result is passed on to the caller whether it succeeded or
        // not.
        if (result.isSuccess()) {
          session.getUserHistory().add(result.getUsername());
        }
        listener.onValidateFinished(result);
      }
    });
    // Session state is set before the page starts, so the Fragment finds it when it is created and
    // needs no arguments.
    HostActivity.start(activity, fragment, null);
  }
}
