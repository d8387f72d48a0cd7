/*
 * Singleton between the game and OperateCenter. Each call first initialises OperateCenter from
 * string resources if it has no config yet, then starts the page. Successful results are kept in
 * userInfo for later reads, but only in memory.
 */
package com.rensaria.micro.service;

import android.app.Activity;
import android.content.Context;

import com.rensaria.micro.R;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.login.LoginResult;

public class LoginManager {

  private static LoginManager instance;
  private LoginResult userInfo;

  public static synchronized LoginManager getInstance() {
    if (instance == null) {
      instance = new LoginManager();
    }
    return instance;
  }

  public LoginResult getUserInfo() {
    return userInfo;
  }

  public void login(Activity activity, OperateCenter.ValidateListener listener) {
    init(activity);
    OperateCenter.getInstance().login(activity, keepUser(listener));
  }

  public void register(Activity activity, OperateCenter.ValidateListener listener) {
    init(activity);
    OperateCenter.getInstance().register(activity, keepUser(listener));
  }

  public void realNameVerify(Activity activity, String url, String cookies, String title) {
    init(activity);
    OperateCenter.getInstance().openForeignUser(activity, url, cookies, title);
  }

  /**
   * Synchronised so two first calls cannot both build a config. ResourceUtils keeps the context
   * statically, so passing the application Context keeps the Activity out of static state.
   */
  private synchronized void init(Context context) {
    if (OperateCenter.getInstance().getConfig() == null) {
      OperateConfig config = new OperateConfig(context.getString(R.string.client_id), context.getString(R.string.redirect_url));
      OperateCenter.getInstance().init(context.getApplicationContext(), config);
    }
  }

  // 登录成功先保存用户，再通知调用方
  private OperateCenter.ValidateListener keepUser(final OperateCenter.ValidateListener listener) {
    return new OperateCenter.ValidateListener() {
      @Override
      public void onValidateFinished(LoginResult result) {
        if (result.isSuccess()) {
          // Stored before the caller runs, so the caller can already read getUserInfo. A failure
          // keeps the previous user.
          userInfo = result;
        }
        listener.onValidateFinished(result);
      }
    };
  }
}
