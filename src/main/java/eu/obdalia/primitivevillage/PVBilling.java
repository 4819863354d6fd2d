/*
 * Names the game's in-app and subscription product ids and turns each acknowledged purchase into a
 * server action queued on PVNetwork. The context is kept only for reaching PVNetwork.
 */
package eu.obdalia.primitivevillage;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import eu.obdalia.lib.billing.Billing;
import eu.obdalia.primitivevillage.network.PurchasesSendInAppAction;
import eu.obdalia.primitivevillage.network.PurchasesSendSubsAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game's products: the planner and set-center features, and the supporter subscription.
 * Acknowledged purchases are reported to the server.
 */
public class PVBilling extends Billing {

    private final Context context;

    public PVBilling(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected List<String> inAppSkuListToFetch() {
        return Arrays.asList("feat_planner1", "feat_center1");
    }

    @Override
    protected List<String> subsSkuListToFetch() {
        return Collections.singletonList("sub_supporter1");
    }

    @Override
    protected void handleAcknowledgedPurchase(Purchase purchase) {
        List<Purchase> list = Collections.singletonList(purchase);
        // A purchase counts as a subscription when every one of its product ids is in the
        // subscription list. For example, sub_supporter1 goes to the subs action, while
        // feat_planner1 goes to the in-app one.
        if (subsSkuListToFetch().containsAll(purchase.getSkus())) {
            PVNetwork.getInstance(context).addAction(new PurchasesSendSubsAction(list));
        } else {
            PVNetwork.getInstance(context).addAction(new PurchasesSendInAppAction(list));
        }
    }
}
