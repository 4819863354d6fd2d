package eu.obdalia.primitivevillage.network;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base request that reports the user's completed purchases to the server. Subclasses only choose
 * the endpoint. toJSON flattens the purchase list into one "l" array of product IDs, and the
 * progress text comes from a string resource.
 */
public abstract class PurchasesSendAction extends NetworkAction {

    List<Purchase> list;

    public PurchasesSendAction(List<Purchase> list) {
        this.list = list;
    }

    @Override
    public CharSequence getText(Context context) {
        return context.getString(R.string.actionLogPurchases);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Prepare JSON
        JSONArray p = new JSONArray();
        // A null list still produces a request, with an empty "l" array.
        if (list != null) {
            for (Purchase purchase : list) {
                // Only consider if purchase state is complete
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // One purchase can hold several products, and each is added. The same ID
                    // appearing in two purchases is added twice.
                    for (String productId : purchase.getSkus()) {
                        // Add to the JSON array
                        p.put(productId);
                    }
                }
            }
        }
        return new JSONObject()
                .put("l", p);
    }
}
