/*
 * Parses a product's JSON in the constructor. Only productId is required, and the other fields
 * default to empty strings.
 */
package com.fenvalia.engine.store;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service gives them in JSON. */
public class SkuDetails {
  private final String sku;
  private final String title;
  private final String description;
  private final String price;

  SkuDetails(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    // A missing productId throws JSONException, which queryInventory reports as a bad response.
    sku = object.getString("productId");
    title = object.optString("title");
    description = object.optString("description");
    price = object.optString("price");
  }

  public String getSku() {
    return sku;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getPrice() {
    return price;
  }
}
