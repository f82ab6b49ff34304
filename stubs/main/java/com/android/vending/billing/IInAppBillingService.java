/*
 * Stand-in for the interface of Google Play's in-app billing service (version 3), which is not
 * rebuilt here. Written from BillingHelper's calls: only the methods it calls. The host's plain
 * store that implements it is stubs/host/java/com/fenvalia/host/StoreStandIn.java.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** The response code, 0 when the type of item is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the skus in ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST, one JSON each. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and, when it is 0, the BUY_INTENT to start for a result. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}
