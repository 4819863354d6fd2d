/*
 * Stand-in for Play Billing 4's SkuDetails: the store's description of an item for sale.
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Formatted with currency, e.g. "1,00 €".
     */
    public String getPrice() {
        return price;
    }
}
