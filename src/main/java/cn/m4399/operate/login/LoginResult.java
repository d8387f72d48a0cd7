/*
 * Outcome of one login or register page. It holds a code and message fixed at construction, plus
 * user fields filled by parsing the callback URL.
 */
package cn.m4399.operate.login;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录、注册的结果：0 登录成功，1 注册成功，其他为失败
 */
public class LoginResult {

  private final int code;
  private final String message;
  private String uid;
  private String accessToken;
  private String refreshToken;
  private String username;

  public LoginResult(int code, String message) {
    this.code = code;
    this.message = message;
  }

  // 从回调地址（? 或 # 之后）读取用户信息，uid、access_token、refresh_token 齐全时返回 true
  public boolean checkOauthToken(String url) {
    // The fields are set even when the check fails, so a partial result still carries whatever was
    // found.
    uid = param(url, "uid");
    accessToken = param(url, "access_token");
    refreshToken = param(url, "refresh_token");
    username = param(url, "username");
    return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
  }

  public boolean checkRegisterToken(String url) {
    return checkOauthToken(url) && !TextUtils.isEmpty(username);
  }

  private static String param(String url, String name) {
    // The key must follow ?, # or &, so "uid" does not match inside "xuid=". For example,
    // "cb#uid=7&access_token=a%20b" gives uid "7" and access_token "a b". The first match wins,
    // and an empty value such as "uid=" counts as missing in the checks.
    Matcher matcher = Pattern.compile("[?#&]" + name + "=([^&#]*)").matcher(url);
    return matcher.find() ? Uri.decode(matcher.group(1)) : null;
  }

  public boolean isSuccess() {
    return code == 0 || code == 1;
  }

  public int getCode() {
    return code;
  }

  public String getUid() {
    return uid;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getUsername() {
    return username;
  }
}
