/*
 * JavaScript bridge that turns a page action code and JSON text into a map and passes both to the
 * Activity. The Activity must implement WebGameCallback.
 */
package com.rensaria.micro.jsinterface;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.rensaria.micro.helper.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsBridgeInterface {

  private final Activity activity;

  public JsBridgeInterface(Activity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void onWebAction(final int code, String data) {
    final Map<String, Object> resultMap = new HashMap<>();
    // Only top-level keys are copied, and nested objects stay as JSON values. Empty or non-JSON
    // data gives an empty map, but the callback still runs.
    if (!TextUtils.isEmpty(data)) {
      try {
        JSONObject json = new JSONObject(data);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          resultMap.put(key, json.get(key));
        }
      } catch (JSONException e) {
        LogUtil.info("onWebAction data is not json: " + data);
      }
    }
    // JS 回调不在主线程，切回主线程处理
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((WebGameCallback) activity).onWebActionResult(code, resultMap);
      }
    });
  }
}
