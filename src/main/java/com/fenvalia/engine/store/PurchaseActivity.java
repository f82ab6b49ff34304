package com.fenvalia.engine.store;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.engine.EngineApplication;
import com.fenvalia.engine.billing.BillingConfig;
import com.fenvalia.engine.billing.PurchaseDatabase;
import com.fenvalia.engine.billing.PurchaseMetadata;
import com.fenvalia.engine.jni.CPJNIProduct;
import com.fenvalia.engine.util.ByteCodec;
import com.fenvalia.engine.util.EngineException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity providing in-app billing: product info queries, the purchase flow and the
 * restoring of purchases. Purchased content is downloaded through the {@link DlcManager}
 * and recorded in the purchase database.
 */
public class PurchaseActivity extends CPActivity {

  /** The state of purchased items as restored from BillingHelper inventory. */
  private static Map<String, Boolean> restoredPurchases = Collections
          .synchronizedMap(new HashMap<String, Boolean>());
  /** When set, a toast is shown as a download starts. */
  private static boolean showDownloadToast = false;
  /** Set true if the activity was destroyed while purchases were pending. */
  private static boolean purchaseInterrupted = false;

  public static final Set<String> currencySymbols = new HashSet<String>(Arrays.asList("$", "£", "¢",
      "¥", "c", "¤", "Rs"));

  private BillingHelper billingHelper;

  DlcManager dlcManager = new DlcManager(BillingConfig.baseUrl);

  private int restoreState = 0;

  Set<String> pendingPurchases = Collections.synchronizedSet(new HashSet<String>());
  private Map<String, CPJNIProduct> productCache = Collections
          .synchronizedMap(new HashMap<String, CPJNIProduct>());

  public PurchaseActivity() {
    // Unused listener instance
    new BillingHelper.ConsumeListener() {};
  }

  /**
   * The payload "pixelforge-v3-" plus the sku must stay identical to the one downloadPurchase
   * accepts, or a completed purchase will never be downloaded.
   */
  private void startPurchase(String productId, String productToken, PurchaseMetadata metadata) {
    // A null helper means the activity was destroyed while the server request ran. The purchase
    // is dropped, as when the flow finishes after onDestroy.
    if (billingHelper == null) {
      pendingPurchases.remove(productId);
      return;
    }
    try {
      String payLoad = "pixelforge-v3-" + productId;
      billingHelper.launchPurchaseFlow(this, productId, 45718, new PurchaseFinishedListener(
              metadata), payLoad);
    } catch (IllegalStateException e) {
      // Removing the id from pendingPurchases lets the same product be requested again, since
      // onMessage only adds ids.
      Log.e("Pixelforge Engine", "Unable to start purchase - IAB not setup.");
      pendingPurchases.remove(productId);
    }
  }

  /**
   * Fetch information about a product.
   * 
   * @param productId The product identifier (sku).
   * @return A JNI product object. The product fields may be empty (not available from store).
   */
  private CPJNIProduct fetchProductInfo(final String productId) {

    // A placeholder is cached at once, so repeated getProduct calls get this entry instead of
    // starting another store query per call.
    final CPJNIProduct rval = new CPJNIProduct(productId);
    rval.isAvailableFromStore = false;
    rval.isWaitingForStore = true;
    rval.preformattedPrice = "";
    rval.description = "";
    rval.title = "";
    productCache.put(productId, rval);

    // Fetch new info from store
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The thread caches a new object rather than filling in the returned placeholder, so
        // callers holding the returned object keep seeing it as waiting.
        CPJNIProduct rval = new CPJNIProduct(productId);
        rval.isAvailableFromStore = false;
        rval.isWaitingForStore = true;

        try {

          // billingHelper is null once onDestroy has run. The product then stays waiting, as
          // on a failed query.
          BillingHelper helper = billingHelper;
          Inventory invent = helper == null ? new Inventory()
                  : helper.queryInventory(true, Arrays.asList(productId));

          if (invent.hasDetails(productId)) {
            SkuDetails details = invent.getSkuDetails(productId);
            rval.isAvailableFromStore = true;
            rval.isWaitingForStore = false;

            rval.title = details.getTitle();
            rval.description = details.getDescription();
            // This placeholder price is kept whenever the store price contains none of the listed
            // currency symbols.
            rval.preformattedPrice = "$0.99";
            if (containsCurrencySymbol(details.getPrice())) {
              rval.preformattedPrice = details.getPrice();
            }
          }

        } catch (BillingException e) {
          Log.e("Pixelforge Engine",
              e.getMessage() != null ? "Query Product Info Failed: " + e.getMessage()
                  : "Query Product Info Failed.");
        } catch (IllegalStateException e) {
          Log.e("Pixelforge Engine",
              e.getMessage() != null ? "Query Product Info Failed: " + e.getMessage()
                  : "Query Product Info Failed.");
        }

        // This runs on failure too. The cached entry is then waiting and not available, which
        // makes requestProductInfo query again.
        productCache.put(productId, rval);
      }
    }).start();

    return rval;
  }

  @Override
  public CPJNIProduct getProduct(String productId) {
    CPJNIProduct rval = productCache.get(productId);
    if (rval != null) {
      return rval;
    }
    return fetchProductInfo(productId);
  }

  /**
   * Starts the download of a purchase through the DLCManager.
   * 
   * @param purchase The purchase to download.
   * @param metadata The metadata from the server.
   * @return True if the download completed successfully.
   */
  boolean downloadPurchase(Purchase purchase, PurchaseMetadata metadata) {
    // Resolve App name - useful to diagnostic
    String developerPayload = purchase.getDeveloperPayload();

    // Stays false when the payload does not match or the download throws.
    Boolean booleanRes = false;
    String appname = "Android/GooglePlayV3";
    String useragent;
    try {
      final PackageInfo pInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      // For example "com.example.game - 1.2/12". The fixed "Android/GooglePlayV3" is kept if the
      // package cannot be found.
      appname = pInfo.packageName + " - " + pInfo.versionName +
          "/" + pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    useragent =
        appname + " (" + android.os.Build.MANUFACTURER + " - " +
            android.os.Build.MODEL + ")";

    // Only an empty payload or the one built in startPurchase is accepted. Any other purchase is
    // not downloaded and the result is false.
    if (developerPayload.length() == 0 ||
        developerPayload.equals("pixelforge-v3-" + purchase.getSku())) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try {
        if (showDownloadToast) {
          Toast.makeText(getApplicationContext(),
              "Starting download!", Toast.LENGTH_SHORT)
              .show();
        }
        booleanRes =
            dlcManager.completePurchase(purchase.getOriginalJson(),
                purchase.getSignature(), purchase.getSku(),
                metadata.getIPPKey(), useragent, output);
      } catch (IOException e) {
        if (BillingConfig.debugEnabled) {
          Log.e("Pixelforge Engine",
              "DLCManager: unable to complete purchase(" + e.getMessage()
                  + ")");
        }
      } catch (IllegalStateException e1) {
        if (BillingConfig.debugEnabled) {
          Log.e("Pixelforge Engine",
              "DLCManager: unable to complete purchase(" + e1.getMessage()
                  + ")");
        }
      }
    }
    return booleanRes;
  }

  /** {@inheritDoc} */
  @Override
  public int getStartupMode() {
    // 0 before any restore, 1 while restoring, 2 after the restore loop has run, and 3 on any
    // failure to start or query.
    return restoreState;
  }

  /** Called when a purchase is requested
   * 
   * @param cmd the sku to be purchased */
  @Override
  public void onMessage(String cmd, String data) {
    // cmd is the sku. data is passed on as the product token.
    Log.v("Pixelforge Engine", "Requested purchase of: " + cmd);

    // Check if connected to internet
    ConnectivityManager connectivityManager =
        (ConnectivityManager) CPActivity.appContext.getSystemService("connectivity");
    NetworkInfo networkInfo = connectivityManager
        .getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      Log.v("Pixelforge Engine", "Unable to purchase: not connected to the internet");
      return;
    }

    // The purchased check and the add happen under one lock, so a sku cannot be seen as both owned
    // and newly pending by this method.
    synchronized (pendingPurchases) {
      // Is this product already purchased?
      if (getBillingManager().isPurchased(cmd)) {
        pendingPurchases.remove(cmd);
        return;
      }

      pendingPurchases.add(cmd);
    }
    // Start asynchronous request of product
    new Thread(new StartPurchaseRunnable(this, cmd, data)).start();
  }

  @Override
  public boolean isProductSupported(String productId) {
    // This is true only while a purchase of the id is in progress. It turns false once every path
    // ends and removes the id.
    return pendingPurchases.contains(productId);
  }

  /**
   * Restores purchases: requests purchase metadata from the server, then queries the inventory.
   */
  @Override
  public void onInit() {
    // The state is set before the thread starts, so getStartupMode reports 1 at once.
    restoreState = 1;

    // Start asynchronous request for CPRestore
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {

          // Call dlcManager to create PurchaseMetadata
          final PurchaseMetadata metadata = dlcManager.startPurchase();
          // A null result means the server did not start a purchase session, so the restore is
          // given up.
          if (metadata != null) {

            // Mark the metadata as a "restore" call
            metadata.setRestoreMode(true);

            // Run query inventory from UI thread
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                try {

                  // billingHelper is null once onDestroy has run. The restore then ends as failed
                  // instead of calling a disposed helper.
                  if (billingHelper != null) {

                    // Pass metadata to the listener and run query inventory
                    InventoryQueryListener listener = new InventoryQueryListener(metadata);
                    billingHelper.queryInventoryAsync(listener);

                  } else {
                    restoreState = 3;
                  }

                } catch (IllegalStateException e1) {
                  Log.e("Pixelforge Engine", e1.getMessage() != null ? "Query Inventory Failed: "
                      + e1.getMessage() : "Query Inventory Failed.");
                  restoreState = 3;
                }
              }
            });

          } else {
            Log.e("Pixelforge Engine", "Unable to start restore.");
            restoreState = 3;
          }

        } catch (IOException e) {
          Log.e("Pixelforge Engine", "Unable to start restore - IO Error.");
          e.printStackTrace();
          restoreState = 3;
        }
      }
    }).start();
  }

  /** Fetches the product info again if it is unknown or still waiting for the store. */
  @Override
  public void onNotify(String productId) {
    CPJNIProduct product = productCache.get(productId);
    // The entry is fetched again if it is missing, or if an earlier query left it waiting and not
    // available. An entry filled from the store is kept.
    if (product == null || product.isWaitingForStore && !product.isAvailableFromStore) {
      fetchProductInfo(productId);
    }
  }

  /** Callback for the result of the purchase flow. */
  private final class PurchaseFinishedListener implements BillingHelper.PurchaseListener {

    private final PurchaseMetadata metadata;

    public PurchaseFinishedListener(PurchaseMetadata metadata) {
      this.metadata = metadata;
    }

    /** Asynchronous callback for receiving purchase result.
     * 
     * @param result The billing result.
     * @param purchase The purchase result (or null.) */
    @Override
    public void onPurchaseFinished(final BillingResult result,
        final Purchase purchase) {
      if (BillingConfig.debugEnabled) {
        Log.v("Pixelforge Engine", "Purchase finished: " + result
            + ", purchase: " + purchase);
      }

      // A null helper means the activity was destroyed while the flow was open. The purchase is
      // dropped and nothing is downloaded.
      if (billingHelper == null) {
        pendingPurchases.remove(metadata.getProductId());
        return;
      } else if (result.isFailure()) {
        Log.e("Pixelforge Engine", "Error purchasing " + metadata.getProductId() + ": " + result);

        // 7: the item is already owned
        if (result.getResponse() == 7) {
          Log.e("Pixelforge Engine", metadata.getProductId() + " is already owned.");
          // Restore purchases to pick up the owned item
          onInit();
        }
        pendingPurchases.remove(metadata.getProductId());
        return;
      } else {

        // Complete the download of the purchase via the download manager,
        // then record it as purchased.
        new Thread(new Runnable() {
          @Override
          public void run() {

            // The download is done off the UI thread because completePurchase does blocking
            // network I/O.
            if (!getActivity().downloadPurchase(purchase, metadata)) {
              Log.e("Pixelforge Engine",
                  "Error purchasing " + purchase.getSku() + ".");

            } else {
              // Persistently save the new purchased item to database
              PurchaseDatabase db = new PurchaseDatabase(CPActivity.appContext);
              // The purchase is recorded only after a successful download.
              db.recordPurchase(Calendar.getInstance().getTime().toString(),
                  purchase.getSku(), BillingConfig.PurchaseState.PURCHASED, Calendar
                      .getInstance().getTime().getTime(), null);
              db.close2();

              if (BillingConfig.debugEnabled) {
                Log.v("Pixelforge Engine", "Purchase of " + purchase.getSku() + " successful.");
              }
            }

            // The sku is removed whether or not the download succeeded.
            pendingPurchases.remove(purchase.getSku());

          }
        }).start();
      }
    }

    final PurchaseActivity getActivity() {
      return PurchaseActivity.this;
    }
  }

  /**
   * 
   * Callback for when a query of inventory items has been finished. Updates the product cache;
   * when restoring (metadata set), the purchased items are downloaded and recorded in the database.
   */
  private final class InventoryQueryListener implements BillingHelper.InventoryListener {
    final PurchaseMetadata metadata;

    public InventoryQueryListener(PurchaseMetadata metadata) {
      this.metadata = metadata;
    }

    /** Asynchronous callback for receiving inventory query results. */
    @Override
    public void onInventoryQueryFinished(final BillingResult result, final Inventory inventory) {

      if (BillingConfig.debugEnabled) {
        Log.v("Pixelforge Engine", "Query inventory finished.");
      }

      if (billingHelper == null) {
        // The callback can arrive after onDestroy. It then only marks the restore as failed.
        restoreState = 3;
        return;
      }

      // Is it a failure?
      if (result.isFailure()) {
        Log.e("Pixelforge Engine", "Failed to query inventory: " + result);
        restoreState = 3;
        return;
      } else {
        if (BillingConfig.debugEnabled) {
          Log.v("Pixelforge Engine", "Query inventory was successful.");
        }
      }

      // Update the productCache with the new SKU details
      List<String> itemSkus = inventory.getAllProductIds();
      for (String sku : itemSkus) {

        SkuDetails details = inventory.getSkuDetails(sku);
        CPJNIProduct rval = new CPJNIProduct(sku);
        rval.isAvailableFromStore = true;
        rval.isWaitingForStore = false;
        rval.description = details.getDescription();
        rval.title = details.getTitle();
        // This uses the same price fallback as fetchProductInfo, so cached entries look alike
        // whichever path filled them.
        rval.preformattedPrice = "$0.99";
        if (containsCurrencySymbol(details.getPrice())) {
          rval.preformattedPrice = details.getPrice();
        }

        // This overwrites any placeholder or earlier entry for the sku.
        productCache.put(sku, rval);

        if (BillingConfig.debugEnabled) {
          Log.v("Pixelforge Engine", "SKU Details: " + sku
              + details);
        }

      }

      // Break out if restoring is not requested.
      if (metadata == null)
        return;

      List<Purchase> itemPurchases = inventory.getAllPurchases();
      for (Purchase item : itemPurchases) {
        Log.v("Pixelforge Engine", "Inventory includes: " + item.getSku());
      }

      // Complete the download of each inventory item and record it as purchased.
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Iterate confirmed purchases for restoring
          for (Purchase purchase : inventory.getAllPurchases()) {
            PurchaseDatabase db = new PurchaseDatabase(CPActivity.appContext);

            // Purchases are downloaded one after another on this thread, so a slow download delays
            // the rest.
            if (getActivity().downloadPurchase(purchase, metadata)) {
              if (BillingConfig.debugEnabled) {
                Log.v("Pixelforge Engine", "Product purchased: " + purchase.getSku());
              }

              // restoredPurchases is static, so its entries outlive this activity instance.
              restoredPurchases.put(purchase.getSku(), true);

              db.recordPurchase(Calendar.getInstance().getTime().toString(), purchase.getSku(),
                  BillingConfig.PurchaseState.PURCHASED, Calendar.getInstance().getTime().getTime(),
                  null);

            }
            // Close database and remove from pending purchases, whether the download succeeded
            // or not.
            db.close2();
            pendingPurchases.remove(purchase.getSku());
          }

          // Signal success.
          restoreState = 2;
          if (BillingConfig.debugEnabled) {
            Log.v("Pixelforge Engine", "Restore purchases was successful.");
          }
        }
      }).start();

    }

    final PurchaseActivity getActivity() {
      return PurchaseActivity.this;
    }
  }

  boolean containsCurrencySymbol(String priceString) {
    for (String currency : currencySymbols) {
      // The match is by substring, so a price containing any listed symbol anywhere, including the
      // letter "c", counts.
      if (priceString.contains(currency)) {
        return true;
      }
    }
    return false;
  }

  /** Delegates calls to the BillingHelper's handleActivityResult method. */
  @Override
  protected void onActivityResult(
      final int requestCode,
      final int resultCode,
      final Intent data) {
    if (billingHelper == null) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }

    // The helper decides whether the request code is its own purchase flow. Results it does not
    // handle go to the superclass.
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      // We don't handle the result, so pass it along
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Reset the interrupted purchase flag
    if (purchaseInterrupted) {
      // The flag is static and set by onDestroy. It is cleared when a new instance is created.
      purchaseInterrupted = false;
    }

    super.onCreate(savedInstanceState);
    // Create IAB process
    byte[] arr = new byte[0];
    byte[] bl = new byte[0];
    try {
      // The result is only XOR-combined with the second array and never used alone.
      arr = ByteCodec.decode("XEDEN4T/eIqfRQlFUTOt77Db5Hh+LDqxwXlzZTmdoBh5DOatanez8ndmaPCUWBKgUVpIgzy7Ncbdw3h6PURyynI7BE0b1g0uTsvboXigJmkPkqM9bBf69JU4/FDZ39Cd0WuNdjQLmlr927uiNPkc/I/a2el0KcGp96zfKi9oD/ql8KYVpwE7Vwy3MBMbqMh30iRtiSwUK3mYwbYnos1IH39geiyKl/LVPD2Fb4nUfsRWWJH2wP0tLWiQ0b3YfMT81xvwMIAelZFBMs/+ioiw5pGoB5umO+MgPkJbBbzWpmkK7lJumuwzW+kZVLVO7deBoFg7DW/8YCZ+WNPBpK7QAJwZxhnjyWjgMhFJjKPjYEJKxXO7k8xWhfDun5Dj11Do3qkyO/oz2evALgOW8+r0oMITl9AHVvIFWVYBc2R+n69IEdK1gvldolGl6HUF8T9NPwGwx1UzlJ7Ity7yu2esVaQ/yr8shn/jbAW3OB5hXrebrjmQmZMWzo+LtDlZsj5dKUBzJUfZxbk=");
      bl = ByteCodec.decode(EngineApplication.getInstance().getServerUrl());
    } catch (EngineException e1) {
      // On failure the key stays empty.
    }

    // XOR both decoded arrays to build the billing key
    StringBuilder builder = new StringBuilder();
    // The key has one character per byte of bl, and each character is the XOR of the bytes at the
    // same index.
    for (int i = 0; i < bl.length; i++) {
      builder.append((char) (bl[i] ^ arr[i]));
    }

    // The helper is created after super.onCreate and before setup starts, because every callback
    // below checks it for null.
    billingHelper = new BillingHelper(this, builder.toString());

    // Enable verbose log output
    billingHelper.enableDebugLogging(BillingConfig.debugEnabled);

    // Setup IAB
    billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

      @Override
      public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
          Log.e("Pixelforge Engine",
              "Problem setting up in-app billing: " + result);
          CPActivity.setCpAppStoreAvailable(false);
          return;
        } else {

          if (billingHelper == null) {
            setCpAppStoreAvailable(false);
          } else {

            if (BillingConfig.debugEnabled) {
              Log.v("Pixelforge Engine",
                  "Setup successful. Querying inventory.");
            }

            runOnUiThread(new Runnable() {
              @Override
              public void run() {

                // IAB is fully setup. Query the local inventory.
                if (billingHelper != null) {
                  // A null metadata makes the listener only refresh the product cache, with no
                  // restore downloads.
                  billingHelper.queryInventoryAsync(new InventoryQueryListener(null));
                }
              }
            });

            // The store is marked available as soon as setup succeeds, without waiting for the
            // inventory query.
            CPActivity.setCpAppStoreAvailable(true);
          }
        }
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Remember that purchases were pending
    if (!pendingPurchases.isEmpty()) {

      if (BillingConfig.debugEnabled) {
        Log.d("Pixelforge Engine",
            "Purchase interrupted.");
      }

      // The flag is static so it survives into the next instance until onCreate clears it.
      purchaseInterrupted = true;
    }

    // Destroy IAB process
    if (BillingConfig.debugEnabled) {
      Log.d("Pixelforge Engine", "Destroying helper.");
    }
    if (billingHelper != null) {
      billingHelper.dispose();
      // Setting the field to null makes pending billing callbacks stop early instead of using the
      // disposed helper.
      billingHelper = null;
    }
  }

  /** Requests purchase metadata from the server, then launches the purchase flow. */
  private final class StartPurchaseRunnable implements Runnable {

    final PurchaseActivity activity;
    final String productToken;
    final String productId;

    /**
     * Note the argument order: onMessage passes (this, cmd, data), so data becomes productToken.
     */
    StartPurchaseRunnable(PurchaseActivity activity, String productId, String productToken) {
      this.activity = activity;
      this.productId = productId;
      this.productToken = productToken;

    }

    @Override
    public void run() {
      try {
        // The network request runs on this background thread, and only the purchase flow launch
        // goes to the UI thread.
        final PurchaseMetadata metadata = activity.dlcManager.startPurchase();

        if (metadata != null) {
          metadata.setProductId(productId);
          metadata.setRestoreMode(false);

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              activity.startPurchase(productId,
                  productToken,
                  metadata);
            }
          });
        } else {
          Log.e("Pixelforge Engine", "Unable to start purchase.");
          // Every failure path removes the id so the product can be requested again.
          activity.pendingPurchases.remove(productId);
        }

      } catch (IOException e1) {
        Log.e("Pixelforge Engine", "Unable to start purchase - IO Error.");
        activity.pendingPurchases.remove(productId);
      } catch (IllegalStateException e1) {
        Log.e("Pixelforge Engine", "Unable to start purchase - IO Error.");
        activity.pendingPurchases.remove(productId);
      }
    }
  }

  
}
