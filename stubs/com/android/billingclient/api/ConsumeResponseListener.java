/*
 * Stand-in for Play Billing 4's ConsumeResponseListener: hears whether a purchase was consumed.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
