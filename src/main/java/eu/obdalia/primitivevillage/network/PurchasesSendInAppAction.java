package eu.obdalia.primitivevillage.network;

import com.android.billingclient.api.Purchase;

import eu.obdalia.lib.networksimple.NetworkActionSilentFail;

import java.util.List;

/**
 * Sends completed in-app (one-time) purchases to "purchase_inapp.php" using the shared JSON body;
 * the request is marked NetworkActionSilentFail.
 */
public class PurchasesSendInAppAction extends PurchasesSendAction implements NetworkActionSilentFail {

    public PurchasesSendInAppAction(List<Purchase> list) {
        super(list);
    }

    @Override
    public String getUrlPart() {
        return "purchase_inapp.php";
    }

}
