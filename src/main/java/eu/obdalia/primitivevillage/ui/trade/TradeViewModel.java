package eu.obdalia.primitivevillage.ui.trade;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.TradeOffer;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;

/**
 * Builds the offer list once, at construction, from the tech level at that moment. A later change
 * of tech level shows only in a new view model.
 */
public class TradeViewModel extends AndroidViewModel {

    MutableLiveData<Boolean> sellingResource = new MutableLiveData<Boolean>();

    ArrayList<TradeOffer> list = new ArrayList<>();

    public TradeViewModel(Application application) {
        super(application);
        // Offers are added in display order. Each threshold unlocks its offers for that level and
        // every level above it.
        int techLevel = Db.getInstance().getWorld().getTechLevel();
        // Always available:
        list.add(new TradeOffer(-1, new Resource(4, 10.0), new Resource(7, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 5)
            list.add(new TradeOffer(-21, new Resource(4, 50.0), new Resource(7, 5.0), application.getString(R.string.tradeWesternTraders), 1));
        if (techLevel >= 5)
            list.add(new TradeOffer(-23, new Resource(4, 100.0), new Resource(7, 10.0), application.getString(R.string.tradeWesternTraders), 2));
        list.add(new TradeOffer(-20, new Resource(26, 20.0), new Resource(7, 1.0), application.getString(R.string.tradeLocalTraders)));
        list.add(new TradeOffer(-12, new Resource(5, 30.0), new Resource(7, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 5)
            list.add(new TradeOffer(-22, new Resource(5, 150.0), new Resource(7, 5.0), application.getString(R.string.tradeWesternTraders), 1));
        if (techLevel >= 5)
            list.add(new TradeOffer(-24, new Resource(5, 300.0), new Resource(7, 20.0), application.getString(R.string.tradeWesternTraders), 2));
        if (techLevel >= 1)
            list.add(new TradeOffer(-11, new Resource(15, 10.0), new Resource(7, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 2) {
            list.add(new TradeOffer(-6, new Resource(7, 1.0), new Resource(14, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-9, new Resource(14, 5.0), new Resource(7, 3.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-13, new Resource(7, 10.0), new Resource(13, 1.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 3) {
            list.add(new TradeOffer(-3, new Resource(7, 2.0), new Resource(12, 10.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-4, new Resource(13, 1.0), new Resource(7, 8.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 4) {
            list.add(new TradeOffer(-2, new Resource(7, 5.0), new Resource(8, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-10, new Resource(8, 1.0), new Resource(7, 4.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 5) {
            list.add(new TradeOffer(-14, new Resource(17, 2.0), new Resource(7, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-17, new Resource(7, 1.0), new Resource(17, 1.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 6) {
            list.add(new TradeOffer(-15, new Resource(20, 3.0), new Resource(7, 36.0), application.getString(R.string.tradeNorthernTraders), 1));
            list.add(new TradeOffer(-18, new Resource(7, 15.0), new Resource(20, 1.0), application.getString(R.string.tradeNorthernTraders), 1));
            list.add(new TradeOffer(-25, new Resource(7, 50.0), new Resource(29, 1.0), application.getString(R.string.tradeSouthernGuilds), 2));
        }
        if (techLevel >= 7) {
            list.add(new TradeOffer(-19, new Resource(7, 10.0), new Resource(18, 1.0), application.getString(R.string.tradeSouthernTraders), 2));
        }
        if (techLevel >= 10) {
            list.add(new TradeOffer(-16, new Resource(18, 1.0), new Resource(7, 8.0), application.getString(R.string.tradeNorthernTraders), 2));
            list.add(new TradeOffer(-26, new Resource(7, 100.0), new Resource(30, 1.0), application.getString(R.string.tradeSouthernGuilds), 3));
        }
        // These two are unconditional and are added last, so they always end the list.
        list.add(new TradeOffer(-5, new Resource(7, 25.0), new Resource(6, 1.0), application.getString(R.string.tradeLocalTraders)));
        list.add(new TradeOffer(-7, new Resource(6, 1.0), new Resource(7, 20.0), application.getString(R.string.tradeLocalTraders)));

        // Replace offers with their pending versions and add pending ones not in the list
        World world = Db.getInstance().getWorld();
        // Each pending trade replaces its equal entry, so the list holds the same instances as the
        // world's pending trades and carries their accept state. Pending trades with no equal
        // entry are appended at the end, so every pending trade still shows.
        if (world.getPendingTrades() != null) {
            for (TradeOffer trade : world.getPendingTrades()) {
                if (list.contains(trade)) {
                    list.set(list.indexOf(trade), trade);
                }
                else {
                    list.add(trade);
                }
            }
        }
    }

    /**
     * Returns the list itself, which the adapter keeps and reads on every bind.
     */
    ArrayList<TradeOffer> getList() {
        return list;
    }

    public LiveData<Boolean> getSellingResource() {
        return sellingResource;
    }

    public void setSellingResource(boolean selling) {
        sellingResource.setValue(selling);
    }


}
