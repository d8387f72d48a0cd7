/*
 * Carries the page URL for one flow: login sets defaultUrl and register sets customUrl, and the
 * other stays null.
 */
package cn.m4399.operate.login;

/**
 * 页面地址模板，四个 %s 依次是 client_id、redirect_uri、response_type、client_auth
 */
public class LoginPageConfig {

  private final String defaultUrl;
  private final String customUrl;

  public LoginPageConfig(String defaultUrl, String customUrl) {
    this.defaultUrl = defaultUrl;
    this.customUrl = customUrl;
  }

  public String getDefaultUrl() {
    return defaultUrl;
  }

  public String getCustomUrl() {
    return customUrl;
  }
}
