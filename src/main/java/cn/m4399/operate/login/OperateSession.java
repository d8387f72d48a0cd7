/*
 * Singleton that passes state from OperateCenter to the page. begin stores the page URLs and the
 * wrapped listener before the page opens, and the page reads them back. Each begin overwrites the
 * last one, and userHistory stays null until OperateCenter.init.
 */
package cn.m4399.operate.login;

import cn.m4399.common.model.UserHistory;
import cn.m4399.operate.OperateCenter;

public class OperateSession {

  private static OperateSession instance;
  private LoginPageConfig pageConfig;
  private UserHistory userHistory;
  private OperateCenter.ValidateListener validateListener;

  public static synchronized OperateSession getInstance() {
    if (instance == null) {
      instance = new OperateSession();
    }
    return instance;
  }

  public LoginPageConfig getPageConfig() {
    return pageConfig;
  }

  public UserHistory getUserHistory() {
    return userHistory;
  }

  public void setUserHistory(UserHistory userHistory) {
    this.userHistory = userHistory;
  }

  public OperateCenter.ValidateListener getValidateListener() {
    return validateListener;
  }

  // 打开登录、注册页面前设置
  public void begin(LoginPageConfig pageConfig, OperateCenter.ValidateListener validateListener) {
    this.pageConfig = pageConfig;
    this.validateListener = validateListener;
  }
}
