package com.fenvalia.engine.billing;

import android.util.Log;

import com.fenvalia.engine.EngineApplication;

public class BillingConfig {
    public static boolean debugEnabled;
    public static final String host;
    public final static String baseUrl;

    static {
        // Runs once, on first use of this class, and needs the EngineApplication instance to exist
        // already. Debug mode depends only on whether com.fenvalia.engine.d can be loaded, and it
        // uses getClientId() as host instead of getApiKey().
        Class<?> retClass = null;
        try {
            retClass = Class.forName("com.fenvalia.engine.d");
        } catch (ClassNotFoundException ignored) {
        }

        String h = null;
        if (retClass == null) {
            debugEnabled = false;
            h = EngineApplication.getInstance().getApiKey();
        } else {
            Log.v("FenvaLia Engine", "IAP Debug Enabled");

            debugEnabled = true;
            h = EngineApplication.getInstance().getClientId();
        }

        host = h;
        baseUrl = "https://" + host + "/";
    }

    /**
     * Ordinals are stored in the database, so reordering or inserting constants changes the
     * meaning of stored rows.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState fromIndex(int i) {
            PurchaseState[] states = values();
            if (i < 0 || i >= states.length) { // round any unknown state to canceled
                return CANCELED;
            }
            return states[i];
        }
    }
}
