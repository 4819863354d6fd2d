/*
 * Stand-in for Play Billing 4's BillingClientStateListener: hears when the store connection is
 * set up or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
