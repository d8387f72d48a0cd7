/*
 * Receives bridge action codes and parsed data on the UI thread.
 */
package com.rensaria.micro.jsinterface;

import java.util.Map;

public interface WebGameCallback {

  void onWebActionResult(int code, Map<String, Object> resultMap);
}
