/*
 * Keeps a deduplicated, insertion-ordered list of usernames in a private preferences file, so it
 * survives process restarts. add appends to the stored comma-joined string.
 */
package cn.m4399.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * 本机登录过的用户名，逗号分隔，存在 SharedPreferences 里
 */
public class UserHistory {

  private static final String KEY_USERNAMES = "usernames";
  private final SharedPreferences preferences;

  public UserHistory(Context context) {
    preferences = context.getSharedPreferences("m4399_user_history", Context.MODE_PRIVATE);
  }

  public String getUsernames() {
    return preferences.getString(KEY_USERNAMES, "");
  }

  public void add(String username) {
    String usernames = getUsernames();
    // Empty names and exact duplicates are ignored. With history "a,b", add("b") does nothing and
    // add("c") stores "a,b,c".
    if (TextUtils.isEmpty(username) || Arrays.asList(usernames.split(",")).contains(username)) {
      return;
    }
    preferences.edit().putString(KEY_USERNAMES, usernames.isEmpty() ? username : usernames + "," + username).apply();
  }
}
