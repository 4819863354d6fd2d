/*
 * Gives the shop UI a thin layer over the PVBilling instance held by the Db singleton. Purchase
 * and product-detail streams are passed through unchanged, and single products are looked up by
 * SKU in the current value of the detail lists.
 */
package eu.obdalia.primitivevillage.ui.shop;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import eu.obdalia.primitivevillage.PVBilling;
import eu.obdalia.primitivevillage.data.Db;

import java.util.List;

public class ShopViewModel extends AndroidViewModel {

    PVBilling billing;

    public ShopViewModel(@NonNull Application application) {
        super(application);
        billing = Db.getInstance().getBilling(application);
    }

    LiveData<List<SkuDetails>> getSubsSkuDetails() {
        return billing.getSubsSkuDetails();
    }

    LiveData<List<SkuDetails>> getInAppSkuDetails() {
        return billing.getInAppSkuDetails();
    }

    /**
     * Does a linear search over the last emitted list. Returns null before the list has loaded, or
     * when no entry's getSku() equals sku.
     */
    SkuDetails getSubsSkuDetails(String sku) {
        List<SkuDetails> list = getSubsSkuDetails().getValue();
        if (list == null) return null;
        for (SkuDetails skuDetails : list) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    SkuDetails getInAppSkuDetails(String sku) {
        List<SkuDetails> list = getInAppSkuDetails().getValue();
        if (list == null) return null;
        for (SkuDetails skuDetails : list) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Subscriptions are searched first, then in-app products, so an id present in both lists
     * resolves to the subscription entry. Null means neither list has it.
     */
    SkuDetails getSkuDetails(String sku) {
        SkuDetails skuDetails = getSubsSkuDetails(sku);
        if (skuDetails != null) {
            return skuDetails;
        }
        return getInAppSkuDetails(sku);
    }

    void launchBillingFlow(Activity activity, String sku) {
        // details may be null here while the lists are not loaded; the shop buttons are enabled
        // only once getSkuDetails returns non-null.
        billing.launchBillingFlow(activity, getSkuDetails(sku));
    }

    boolean hasBought(String sku) {
        return billing.hasBought(sku);
    }

    LiveData<List<Purchase>> getInAppPurchases() {
        return billing.getInAppPurchases();
    }

    LiveData<List<Purchase>> getSubsPurchases() {
        return billing.getSubsPurchases();
    }

    String getHandleSubscriptionLink(String sku) {
        return billing.getHandleSubscriptionLink(sku);
    }
}
