/*
 * Realm model for one store purchase. Realm persists the fields, so renaming or removing one
 * changes the stored schema. signature, originalJson and purchaseTime can be set but have no
 * getters here.
 */
package org.jalsaro.tulingx.model;

import io.realm.RealmObject;

/**
 * A store purchase kept in Realm.
 */
public class PurchaseRecord extends RealmObject {
    private String productId;
    private String purchaseToken;
    private String signature;
    private String originalJson;
    /**
     * purchaseTime is 0 until it is set.
     */
    private long purchaseTime;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}
