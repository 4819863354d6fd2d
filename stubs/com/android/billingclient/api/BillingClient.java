/*
 * Stand-in for Play Billing 4's BillingClient, the app's link to the Play Store: a store that
 * answers unpaid. It connects, gives SkuDetails with a price text for every id asked, owns
 * nothing, and a purchase flow ends canceled without a purchase. Callbacks run on the main
 * looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /**
     * The price text of every SKU.
     */
    static final String PRICE = "1,00 €";

    /**
     * What the store owns for the app, per SkuType. Nothing in the main code fills these; only
     * tests in this package may add to them (new Purchase(json, signature)).
     */
    static final List<Purchase> ownedInApp = new ArrayList<>();
    static final List<Purchase> ownedSubs = new ArrayList<>();

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
                                     SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            list.add(new SkuDetails(sku, PRICE));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(
                result(BillingResponseCode.OK), list));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK),
                new ArrayList<>(owned(skuType)));
    }

    /**
     * The flow starts (OK), and the purchases-updated listener then hears USER_CANCELED and no
     * purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /**
     * An owned purchase with the token is acknowledged from then on.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = acknowledge(ownedInApp, token);
        if (code == BillingResponseCode.ITEM_NOT_OWNED) code = acknowledge(ownedSubs, token);
        final int responseCode = code;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    private static int acknowledge(List<Purchase> owned, String token) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(token)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    owned.set(i, new Purchase(json.toString(), purchase.getSignature()));
                    return BillingResponseCode.OK;
                } catch (JSONException e) {
                    return BillingResponseCode.ERROR;
                }
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    /**
     * An owned purchase with the token is no longer owned.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean removed = ownedInApp.removeIf(p -> p.getPurchaseToken().equals(token))
                | ownedSubs.removeIf(p -> p.getPurchaseToken().equals(token));
        handler.post(() -> responseListener.onConsumeResponse(result(removed ?
                BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token));
    }

    private static List<Purchase> owned(String skuType) {
        return SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInApp;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }
}
