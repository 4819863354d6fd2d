/*
 * Stand-in for Play Billing 4's AcknowledgePurchaseResponseListener: hears whether an
 * acknowledgement went through.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
