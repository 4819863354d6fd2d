package eu.obdalia.primitivevillage.network;

import com.android.billingclient.api.Purchase;

import eu.obdalia.lib.networksimple.NetworkActionSilentFail;

import java.util.List;

/**
 * Sends completed subscription purchases to "purchase_subs.php" using the shared JSON body; the
 * request is marked NetworkActionSilentFail.
 */
public class PurchasesSendSubsAction extends PurchasesSendAction implements NetworkActionSilentFail {

    public PurchasesSendSubsAction(List<Purchase> list) {
        super(list);
    }

    @Override
    public String getUrlPart() {
        return "purchase_subs.php";
    }

}
