/*
 * Stand-in for Play Billing 4's SkuDetailsResponseListener: gets the SkuDetails asked for.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
