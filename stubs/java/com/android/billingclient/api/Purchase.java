// Stand-in for the Play Billing library: a purchase read from its JSON record.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int jsonState;
    private volatile boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.purchaseToken = json.getString("purchaseToken");
        this.purchaseTime = json.getLong("purchaseTime");
        this.jsonState = json.getInt("purchaseState");
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** In the JSON record 0 means purchased and 4 means pending. */
    public int getPurchaseState() {
        if (jsonState == 0) {
            return PurchaseState.PURCHASED;
        } else if (jsonState == 4) {
            return PurchaseState.PENDING;
        }
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Lets StandInStore change an existing object after acknowledgement; a library Purchase never
     * changes once parsed.
     */
    void setAcknowledged() {
        acknowledged = true;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
