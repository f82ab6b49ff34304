package com.fenvalia.engine.billing;

import android.support.annotation.Keep;

@Keep
public class PurchaseMetadata {
    private String ippKey;
    private long nonce;
    private String productID;
    private boolean restoreMode = false;

    /**
     * Returns the IPP Key
     *
     * @return IPP Key
     */
    public String getIPPKey() {
        return this.ippKey;
    }

    public void setIPPKey(String key) {
        this.ippKey = key;
    }

    /**
     * Returns the nonce
     *
     * @return nonce
     */
    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

    /**
     * Returns the product ID
     *
     * @return product ID
     */
    public String getProductId() {
        return this.productID;
    }

    public void setProductId(String id) {
        this.productID = id;
    }

    /**
     * Returns whether or not this is a restored transaction
     *
     * @return restored transaction
     */
    public boolean isRestoreMode() {
        return this.restoreMode;
    }

    public void setRestoreMode(boolean restored) {
        this.restoreMode = restored;
    }
}
