/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw JSON and its signature
 * unchanged for later checks.
 */
package com.fenvalia.engine.store;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service gives it: its JSON and the signature over that JSON. */
public class Purchase {
  private final String sku;
  private final String developerPayload;
  private final String originalJson;
  private final String signature;

  Purchase(String json, String signature) throws JSONException {
    JSONObject object = new JSONObject(json);
    // getString throws JSONException when productId is missing, while optString gives an empty
    // string for a missing payload.
    this.sku = object.getString("productId");
    this.developerPayload = object.optString("developerPayload");
    this.originalJson = json;
    this.signature = signature;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
