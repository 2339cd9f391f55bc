// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api): a product, known by its SKU id only.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** Empty: no free trial. */
    public String getFreeTrialPeriod() {
        return "";
    }
}
