// Stand-in for the store account behind the Play Billing library: the purchases the device
// owns, kept in memory. TEST-ONLY: only a test's own call may add purchases; nothing else does.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class StandInStore {

    private record Entry(Purchase purchase, String skuType) {
    }

    private static final List<Entry> entries = new ArrayList<>();

    private StandInStore() {
    }

    /** Test-only: puts a purchase of the given sku type (BillingClient.SkuType) in the store. */
    public static synchronized void addPurchase(Purchase purchase, String skuType) {
        entries.add(new Entry(purchase, skuType));
    }

    /** Test-only: empties the store. */
    public static synchronized void clearPurchases() {
        entries.clear();
    }

    static synchronized List<Purchase> purchasesOfType(String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.skuType().equals(skuType)) {
                result.add(entry.purchase());
            }
        }
        return result;
    }

    /** Marks every stored purchase with this token acknowledged; false when there is none. */
    static synchronized boolean acknowledge(String purchaseToken) {
        boolean found = false;
        for (Entry entry : entries) {
            if (entry.purchase().getPurchaseToken().equals(purchaseToken)) {
                entry.purchase().setAcknowledged();
                found = true;
            }
        }
        return found;
    }
}
