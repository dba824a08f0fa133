// Stand-in for the Adjust SDK's event (not rebuilt): keeps the token, the callback parameters
// and the revenue it is given.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
  public final String token;
  public final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
  public Double revenue;
  public String currency;

  public AdjustEvent(String token) {
    this.token = token;
  }

  /**
   * Keeps any key and value, whereas Adjust drops null or empty ones.
   */
  public void addCallbackParameter(String key, String value) {
    callbackParameters.put(key, value);
  }

  public void setRevenue(double revenue, String currency) {
    this.revenue = revenue;
    this.currency = currency;
  }

  @Override
  public String toString() {
    return token + " " + callbackParameters + (revenue == null ? "" : " " + revenue + " " + currency);
  }
}
