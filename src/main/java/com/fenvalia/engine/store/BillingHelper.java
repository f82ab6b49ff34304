/*
 * Binds to the billing service, then answers queries and purchases through it. startSetup must
 * report success before queryInventory, queryInventoryAsync or launchPurchaseFlow is called;
 * otherwise checkSetup makes them throw IllegalStateException. queryInventory pages through owned
 * purchases and keeps those whose signature verifies against the constructor's key, then it can
 * fetch sku details; the async form runs it on a new thread. A purchase takes two steps:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult takes them
 * once.
 */
package com.fenvalia.engine.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, the inventory of owned
 * purchases and sku details, and the purchase flow. Every purchase is verified against the public
 * key given to the constructor before it is taken.
 */
public class BillingHelper {

  /** Response codes of the billing service. */
  static final int RESULT_OK = 0;
  static final int RESULT_USER_CANCELED = 1;
  static final int RESULT_BILLING_UNAVAILABLE = 3;
  static final int RESULT_ERROR = 6;
  /** Response codes of this helper. */
  static final int HELPER_REMOTE_EXCEPTION = -1001;
  static final int HELPER_BAD_RESPONSE = -1002;
  static final int HELPER_VERIFICATION_FAILED = -1003;
  static final int HELPER_SEND_INTENT_FAILED = -1004;

  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE = "inapp";
  /**
   * Used with setPackage in startSetup, so only the com.android.vending service matches the bind
   * intent.
   */
  private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
  private static final String TAG = "BillingHelper";

  public interface SetupFinishedListener {
    void onSetupFinished(BillingResult result);
  }

  public interface InventoryListener {
    void onInventoryQueryFinished(BillingResult result, Inventory inventory);
  }

  public interface PurchaseListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
  }

  public interface ConsumeListener {
  }

  /**
   * Always the application context, taken in the constructor, so the helper holds no Activity
   * between calls.
   */
  private final Context context;
  private final String base64PublicKey;
  private boolean debugLogging;
  /**
   * Volatile because the connection callbacks write these on the main thread while
   * queryInventoryAsync reads them on its worker thread.
   */
  private volatile boolean setupDone;
  private volatile IInAppBillingService service;
  private ServiceConnection connection;
  /**
   * The pending purchase: purchaseListener is set only once a buy intent was obtained, and a null
   * listener means no flow is pending.
   */
  private int purchaseRequestCode;
  private PurchaseListener purchaseListener;

  public BillingHelper(Context context, String base64PublicKey) {
    this.context = context.getApplicationContext();
    this.base64PublicKey = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    debugLogging = enable;
  }

  /** Binds to the billing service and answers whether in-app billing is supported. */
  public void startSetup(final SetupFinishedListener listener) {
    connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        IInterface local = (binder == null) ? null : binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
        // A null binder, or one whose local interface is not an IInAppBillingService, ends setup
        // as unavailable and leaves service unset.
        if (!(local instanceof IInAppBillingService)) {
          listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
          return;
        }
        service = (IInAppBillingService) local;
        try {
          int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
          // Only RESULT_OK marks setup done; any other code goes to the listener unchanged, e.g. 3
          // for billing unavailable.
          setupDone = (response == RESULT_OK);
          logDebug("Billing supported: " + response);
          listener.onSetupFinished(new BillingResult(response,
              setupDone ? "Setup successful." : "In-app billing is not supported."));
        } catch (RemoteException e) {
          // setupDone stays false here, so later calls still fail checkSetup.
          listener.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception during setup."));
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }
    };

    Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
    List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
    // The bind is tried only if a matching service exists. Either failure reports unavailable
    // before this method returns, and it nulls connection so dispose won't unbind a connection
    // that was never bound.
    if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      connection = null;
      listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /** Unbinds from the billing service; the helper can't be used after this. */
  public void dispose() {
    // Clearing setupDone first makes any later query or purchase call throw in checkSetup instead
    // of reaching the null service.
    setupDone = false;
    if (connection != null) {
      context.unbindService(connection);
      connection = null;
    }
    service = null;
    purchaseListener = null;
  }

  /** The owned purchases that verify and the details of them and of moreSkus. */
  public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
    checkSetup("queryInventory");
    Inventory inventory = new Inventory();
    try {
      // A null token asks for the first page, and each response may carry a token for the next; a
      // first page with a token and a second page without one makes two getPurchases calls.
      String continuationToken = null;
      do {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
        checkResponse(owned, "Error refreshing inventory (querying owned items).");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // A missing data list counts as no purchases; signatures are read at the same index as
        // data.
        for (int i = 0; data != null && i < data.size(); i++) {
          // An item that fails verification is only logged and left out; the query itself still
          // succeeds.
          if (verify(data.get(i), signatures.get(i))) {
            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
          } else {
            Log.w(TAG, "Purchase signature verification failed, not adding item.");
          }
        }
        continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
      } while (continuationToken != null && continuationToken.length() > 0);

      if (querySkuDetails) {
        // Owned skus come first, then those moreSkus not already present: owned [a] with moreSkus
        // [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
          skus.add(purchase.getSku());
        }
        if (moreSkus != null) {
          for (String sku : moreSkus) {
            if (!skus.contains(sku)) skus.add(sku);
          }
        }
        // With no skus, getSkuDetails is not called and the inventory has no details.
        if (!skus.isEmpty()) {
          Bundle query = new Bundle();
          query.putStringArrayList("ITEM_ID_LIST", skus);
          Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
          checkResponse(details, "Error refreshing inventory (querying prices of items).");
          ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
          for (int i = 0; detailsList != null && i < detailsList.size(); i++) {
            inventory.addSkuDetails(new SkuDetails(detailsList.get(i)));
          }
        }
      }
    } catch (RemoteException e) {
      throw new BillingException(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
    } catch (JSONException e) {
      throw new BillingException(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
    }
    return inventory;
  }

  /** Runs queryInventory(true, null) off the UI thread and answers on the UI thread. */
  public void queryInventoryAsync(final InventoryListener listener) {
    // Checked on the caller's thread, so the IllegalStateException reaches the caller instead of
    // being thrown on the worker thread.
    checkSetup("queryInventory");
    // Built on the main looper, so the listener runs on the UI thread whatever thread called this.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Starts as success; an exception replaces it with its own result, and the inventory
        // handed on is then null.
        BillingResult result = new BillingResult(RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
          inventory = queryInventory(true, null);
        } catch (BillingException e) {
          result = e.getResult();
        }
        final BillingResult finalResult = result;
        final Inventory finalInventory = inventory;
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onInventoryQueryFinished(finalResult, finalInventory);
          }
        });
      }
    }).start();
  }

  /** Asks the service for a buy intent and starts it; handleActivityResult takes its result. */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
      String payload) {
    checkSetup("launchPurchaseFlow");
    try {
      Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
      int response = responseCode(buy);
      if (response != RESULT_OK) {
        listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
        return;
      }
      PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
      // Stored before the intent starts so that handleActivityResult can match the result to this
      // flow.
      purchaseRequestCode = requestCode;
      purchaseListener = listener;
      activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      // Cleared because it was set just before the send failed; on RemoteException it was never
      // set.
      purchaseListener = null;
      listener.onPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
    } catch (RemoteException e) {
      listener.onPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
    }
  }

  /** Takes the result of the purchase flow; false for any other request code. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // false tells the caller that the result is not this helper's, so the caller can handle it.
    if (requestCode != purchaseRequestCode || purchaseListener == null) {
      return false;
    }
    // Taken and cleared before any listener call, so each flow is answered once and the callback
    // may start another flow.
    PurchaseListener listener = purchaseListener;
    purchaseListener = null;

    // A cancel is checked first, so a missing data intent doesn't matter for it.
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "User canceled."), null);
      return true;
    }
    // No intent, or an intent with no extras, gives HELPER_BAD_RESPONSE; resultCode OK with
    // RESPONSE_CODE 7 reports 7.
    int response = (data == null) ? HELPER_BAD_RESPONSE : responseCode(data.getExtras());
    if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
      listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
      return true;
    }

    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    // A missing extra or a failed check gives HELPER_VERIFICATION_FAILED, and verify is never
    // called with a null argument.
    if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
      listener.onPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
      return true;
    }
    // The Purchase constructor throws JSONException when the data is not JSON or has no productId.
    try {
      listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), new Purchase(purchaseData, signature));
    } catch (JSONException e) {
      listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
    }
    return true;
  }

  private void checkSetup(String operation) {
    if (!setupDone) {
      throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
    }
  }

  private void checkResponse(Bundle bundle, String message) throws BillingException {
    int response = responseCode(bundle);
    if (response != RESULT_OK) {
      throw new BillingException(response, message);
    }
  }

  /** The service gives RESPONSE_CODE as an Integer or a Long; a missing one means OK. */
  private static int responseCode(Bundle bundle) {
    // An Integer 0 and a Long 0L both give RESULT_OK; a String code gives RESULT_ERROR; a null
    // bundle gives HELPER_BAD_RESPONSE.
    if (bundle == null) return HELPER_BAD_RESPONSE;
    Object code = bundle.get("RESPONSE_CODE");
    if (code == null) return RESULT_OK;
    if (code instanceof Number) return ((Number) code).intValue();
    return RESULT_ERROR;
  }

  /** SHA1withRSA over the purchase JSON, against the constructor's base64 X.509 public key. */
  private boolean verify(String signedData, String signature) {
    try {
      // The key is decoded again on every call; a malformed key throws, so every verification
      // fails.
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(signedData.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
      Log.e(TAG, "Signature verification failed: " + e);
      return false;
    }
  }

  private void logDebug(String message) {
    if (debugLogging) {
      Log.d(TAG, message);
    }
  }
}
