/*
 * Holds sku details and owned purchases, each in a map keyed by sku. BillingHelper fills it
 * through the package-private add methods, and callers get copies.
 */
package com.fenvalia.engine.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What BillingHelper.queryInventory found: sku details and the owned purchases, by sku. */
public class Inventory {
  private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
  private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public boolean hasDetails(String sku) {
    return skuDetails.containsKey(sku);
  }

  public SkuDetails getSkuDetails(String sku) {
    return skuDetails.get(sku);
  }

  /** The skus that have details. */
  public List<String> getAllProductIds() {
    // A new list in HashMap order, so the order is not fixed.
    return new ArrayList<String>(skuDetails.keySet());
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<Purchase>(purchases.values());
  }

  void addSkuDetails(SkuDetails details) {
    skuDetails.put(details.getSku(), details);
  }

  /**
   * A later purchase or detail with the same sku replaces the earlier one.
   */
  void addPurchase(Purchase purchase) {
    purchases.put(purchase.getSku(), purchase);
  }
}
