/*
 * Writes the user's uid and access token as two cookies on the game URL and flushes them to
 * storage. A null user writes nothing.
 */
package com.rensaria.micro.service;

import android.content.Context;
import android.webkit.CookieManager;

import com.rensaria.micro.R;

import cn.m4399.operate.login.LoginResult;

public class CookieUtils {

  public static void setUserCookie(Context context, LoginResult user) {
    if (user == null) {
      return;
    }
    String url = context.getString(R.string.game_url);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setCookie(url, "uid=" + user.getUid());
    cookieManager.setCookie(url, "access_token=" + user.getAccessToken());
    cookieManager.flush();
  }
}
