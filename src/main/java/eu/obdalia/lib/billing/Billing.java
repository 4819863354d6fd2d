/*
 * Wraps a Play Billing client for a subclass that supplies the in-app and subscription SKU ids and
 * reacts to acknowledged purchases. The constructor first loads the last-known purchases from a
 * checksummed preferences cache and then connects. Each successful setup fetches SKU details and
 * queries owned purchases, which refreshes the LiveData lists and rewrites the cache. Purchases
 * from queries or from the purchase listener go through handlePurchase, which acknowledges new
 * ones or hands already acknowledged ones to the subclass. Callers observe the LiveData, look up
 * purchases by SKU, launch purchase flows, consume tokens and call onResume to re-query.
 */
package eu.obdalia.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;

public abstract class Billing {

    private static final String PREF_PURCHASE_CACHE = "purchase_cache";
    /**
     * The key prefixes keep the two cached lists apart in one preferences file: with prefix ia_
     * and index 0 the entries are ia_count, ia_j0, ia_s0 and ia_cs.
     */
    private static final String INAPP_PREFIX = "ia_";
    private static final String SUBS_PREFIX = "subs_";

    private Context context;
    private BillingClient billingClient;

    /**
     * These stay null until the first SKU detail query answers; connectBillingClient uses a null
     * inAppSkuDetails to decide whether to look SKUs up again.
     */
    MutableLiveData<List<SkuDetails>> inAppSkuDetails = new MutableLiveData<>();
    MutableLiveData<List<SkuDetails>> subsSkuDetails = new MutableLiveData<>();

    /**
     * These hold the latest purchase lists, first from the cache and then from each successful
     * query; getPurchase and hasBought read only these values.
     */
    MutableLiveData<List<Purchase>> inAppPurchases = new MutableLiveData<>();
    MutableLiveData<List<Purchase>> subsPurchases = new MutableLiveData<>();

    public Billing(Context context) {
        this.context = context;

        // Fetch purchases. If we get no response from the billing servers we will keep these.
        updateFromCache(INAPP_PREFIX, inAppPurchases);
        // The cache is loaded before connecting, so hasBought and the getters answer from the last
        // saved state while the client is still setting up.
        updateFromCache(SUBS_PREFIX, subsPurchases);

        // The purchasesUpdatedListener field is declared below, but as a field initializer it is
        // already set when this constructor body runs.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        connectBillingClient();
    }

    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup is ignored here; a later launchBillingFlow starts a new
                // connection when the client is not ready.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    if (inAppSkuDetails.getValue() == null) {
                        lookupSkus();
                    }
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Subclasses return the product ids to query; returning null skips that SKU type entirely.
     */
    abstract protected List<String> inAppSkuListToFetch();
    abstract protected List<String> subsSkuListToFetch();

    private void lookupSkus() {
        // Start by getting some information about the items that are for sale.
        // The most important thing is the ProductID (or SKU).

        // For In App items.
        List<String> inAppSkuList = inAppSkuListToFetch();
        if (inAppSkuList != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(inAppSkuList).setType(BillingClient.SkuType.INAPP);

            // Results arrive asynchronously and are posted, so observers see them later; the
            // result code is not checked, and the callback's list replaces the current value.
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        inAppSkuDetails.postValue(skuDetailsList);
                    });
        }

        // For Subscriptions.
        List<String> subsSkuList = subsSkuListToFetch();
        if (subsSkuList != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        subsSkuDetails.postValue(skuDetailsList);
                    });
        }
    }

    /**
     * Each SKU type is queried separately, so a non-OK result for one leaves that type's LiveData
     * and cache unchanged while the other still updates. Every returned purchase runs through
     * handlePurchase before the list is published and cached.
     */
    private void queryPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                handlePurchase(purchase);
            }
            // setValue, unlike postValue, delivers to observers at once and must be called on the
            // main thread.
            inAppPurchases.setValue(purchasesResult.getPurchasesList());
            updateCache(INAPP_PREFIX, purchasesResult.getPurchasesList());
        }
        purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                handlePurchase(purchase);
            }
            subsPurchases.setValue(purchasesResult.getPurchasesList());
            updateCache(SUBS_PREFIX, purchasesResult.getPurchasesList());
        }
    }

    /**
     * getSkuDetails only knows SKUs whose details have already arrived; an unknown id ends in the
     * silent return in the overload below.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        launchBillingFlow(activity, getSkuDetails(sku));
    }
    public void launchBillingFlow(Activity activity, String sku, final String obfuscatedAccountId) {
        launchBillingFlow(activity, getSkuDetails(sku), obfuscatedAccountId);
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        launchBillingFlow(activity, skuDetails, null);
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails, final String obfuscatedAccountId) {
        // Reconnect if the connection is not ready
        if (!billingClient.isReady()) {
            connectBillingClient();
        }

        if (skuDetails == null) return;

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        // A null account id leaves that field unset in the flow parameters.
        if (obfuscatedAccountId != null)
            builder.setObfuscatedAccountId(obfuscatedAccountId);
        BillingFlowParams flowParams = builder.build();

        BillingResult r = billingClient.launchBillingFlow(activity, flowParams);
        int responseCode = r.getResponseCode();
        // Only the launch result is checked here; the purchase outcome arrives later through
        // purchasesUpdatedListener.
        if (responseCode != BillingClient.BillingResponseCode.OK)
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error launchBillingFlow:" + responseCode + ":" + r.getDebugMessage()));
    }


    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Purchases reported here are acknowledged or forwarded but not added to the LiveData
            // lists or the cache; those change only on the next queryPurchases.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                // Handle any other error codes.
                Log.d("BILLING", "onPurchasesUpdated. other=" + billingResult.getResponseCode());
            }
        }
    };

    public LiveData<List<SkuDetails>> getInAppSkuDetails() {
        return inAppSkuDetails;
    }

    public LiveData<List<SkuDetails>> getSubsSkuDetails() {
        return subsSkuDetails;
    }

    /**
     * In-app details are searched first, then subscriptions, with exact SKU id matches; the result
     * is null when neither list has loaded or the id is absent.
     */
    public SkuDetails getSkuDetails(String skuId) {
        List<SkuDetails> details = inAppSkuDetails.getValue();
        if (details != null) {
            for (SkuDetails sd : details) {
                if (sd.getSku().equals(skuId)) {
                    return sd;
                }
            }
        }
        details = subsSkuDetails.getValue();
        if (details != null) {
            for (SkuDetails sd : details) {
                if (sd.getSku().equals(skuId)) {
                    return sd;
                }
            }
        }
        return null;
    }

    public boolean hasBought(String skuId) {
        return getPurchase(skuId) != null;
    }

    /**
     * Returns the first purchase, in-app before subscription, that lists the SKU and is in the
     * PURCHASED state, so pending purchases count as not bought. Until a query succeeds, the lists
     * may come from the cache.
     */
    public Purchase getPurchase(String skuId) {
        List<Purchase> details = inAppPurchases.getValue();
        if (details != null) {
            for (Purchase p : details) {
                if (p.getSkus().contains(skuId) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return p;
                }
            }
        }
        details = subsPurchases.getValue();
        if (details != null) {
            for (Purchase p : details) {
                if (p.getSkus().contains(skuId) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return p;
                }
            }
        }
        return null;
    }

    protected void handlePurchase(Purchase purchase) {
        if (purchase == null) return;
        // Pending and other non-purchased states are skipped here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        // An unacknowledged purchase is only acknowledged on this pass; handleAcknowledgedPurchase
        // sees it when a later query returns it as acknowledged.
        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase);
        } else {
            handleAcknowledgedPurchase(purchase);
        }
    }

    abstract protected void handleAcknowledgedPurchase(Purchase purchase);

    protected void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
        // The first group of codes gets a single retry after sleeping 500 ms inside the callback,
        // and only the retry's failure is reported. Any other non-OK code is reported at once and
        // not retried.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    // If fail, try one more time after a short while
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResultInner -> {
                        if (billingResultInner.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error acknowledgePurchase INNER:" + TextUtils.join(",", purchase.getSkus()) + ":" + billingResultInner.getResponseCode() + ":" + billingResultInner.getDebugMessage()));
                    });
                    break;
                case BillingClient.BillingResponseCode.OK:
                    // Everything is ok
                    break;
                default:
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error acknowledgePurchase:" + TextUtils.join(",", purchase.getSkus()) + ":" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage()));
            }
        });
    }

    public void consumePurchase(String purchaseToken) {

        ConsumeResponseListener listener = (billingResult, purchaseToken1) -> {
            // OK and ITEM_NOT_OWNED both pass without a report. The purchase lists are not
            // refreshed, so a consumed purchase stays in inAppPurchases until the next
            // queryPurchases.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK &&
                    billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error consumePurchase:" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage()));
            }
        };

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams, listener);
    }

    public void onResume() {
        // Ensure we have all purchase information
        if (billingClient != null && billingClient.isReady()) {
            queryPurchases();
        }
    }

    public LiveData<List<Purchase>> getInAppPurchases() {
        return inAppPurchases;
    }

    public LiveData<List<Purchase>> getSubsPurchases() {
        return subsPurchases;
    }

    /**
     * Rebuilds Purchase objects from the entries updateCache wrote, feeding the checksum the same
     * bytes in the same order: json, then signature, for each index. The list is published only if
     * the stored cs matches; a missing cs defaults to the computed value and so is accepted.
     */
    private void updateFromCache(String prefix, MutableLiveData<List<Purchase>> purchases) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        int count = prefs.getInt(prefix + "count", 0);
        // A count of 0, or no stored count, leaves the LiveData untouched, so it stays null until
        // a query succeeds.
        if (count > 0) {
            CRC32 crc = new CRC32();
            ArrayList<Purchase> l = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String j = prefs.getString(prefix + "j" + i, null);
                crc.update(j.getBytes());
                String s = prefs.getString(prefix + "s" + i, null);
                crc.update(s.getBytes());
                if (j != null && s != null) {
                    try {
                        // An entry whose JSON fails to parse is reported and dropped, but its
                        // bytes are already in the checksum, so the remaining entries can still be
                        // published.
                        l.add(new Purchase(j, s));
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error reading purchase cache:" + j));
                    }
                }
            }
            // Check if the crc is correct
            if (prefs.getLong(prefix + "cs", crc.getValue()) == crc.getValue()) {
                purchases.setValue(l);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Failed reading from purchase cache: wrong cs."));
            }
        }
    }

    private void updateCache(String prefix, List<Purchase> purchasesResult) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty or null list writes only a count of 0; older j, s and cs entries stay in the
        // file but are never read, because reading stops at count.
        if (purchasesResult == null || purchasesResult.size() == 0) {
            editor.putInt(prefix + "count", 0);
        } else {
            // For each purchase in order, the checksum covers the original JSON bytes and then the
            // signature bytes; two purchases give one CRC over j0, s0, j1 and s1.
            CRC32 crc = new CRC32();
            editor.putInt(prefix + "count", purchasesResult.size());
            for (int i = 0; i < purchasesResult.size(); i++) {
                editor.putString(prefix + "j" + i, purchasesResult.get(i).getOriginalJson());
                crc.update(purchasesResult.get(i).getOriginalJson().getBytes());
                editor.putString(prefix + "s" + i, purchasesResult.get(i).getSignature());
                crc.update(purchasesResult.get(i).getSignature().getBytes());
            }
            editor.putLong(prefix + "cs", crc.getValue());
        }
        // apply writes in the background; the cache is read again only when a new instance is
        // constructed.
        editor.apply();
    }

    /**
     * Builds the store's subscription management address from the first SKU of the active purchase
     * and its package name. It returns null when getPurchase finds no purchased entry for the id.
     */
    public String getHandleSubscriptionLink(String skuId) {
        Purchase purchase = getPurchase(skuId);
        if (purchase == null) return null;

        return "https://play.google.com/store/account/subscriptions?sku=" + purchase.getSkus().get(0) + "&package=" + purchase.getPackageName();
    }
}
