// Stand-in for Play Billing's Purchase (com.android.billingclient.api): the type the app reads; the stand-in never makes one.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final String sku;
    private final String purchaseToken;

    /**
     * The fields are kept separately here, whereas Play Billing's Purchase reads the SKU and token
     * out of its original JSON.
     */
    private Purchase(String originalJson, String sku, String purchaseToken) {
        this.originalJson = originalJson;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
