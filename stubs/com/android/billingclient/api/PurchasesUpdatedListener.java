/*
 * Stand-in for Play Billing 4's PurchasesUpdatedListener: hears how a purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /**
     * @param purchases Null when nothing was bought.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
