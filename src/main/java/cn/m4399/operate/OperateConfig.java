/*
 * Holds the client ID, the redirect base and optional extra key-value pairs for the pages.
 */
package cn.m4399.operate;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateConfig {

  private final String clientID;
  private final String redirectUrl;
  /**
   * Insertion order is kept. getExtra returns this map itself, so callers add entries in place.
   */
  private final Map<String, String> extra = new LinkedHashMap<>();

  public OperateConfig(String clientID, String redirectUrl) {
    this.clientID = clientID;
    this.redirectUrl = redirectUrl;
  }

  public String getClientID() {
    return clientID;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public Map<String, String> getExtra() {
    return extra;
  }
}
