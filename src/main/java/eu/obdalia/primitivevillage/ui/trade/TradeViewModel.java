/*
 * Builds the catalogue of trade offers once, in the constructor. Each offer is included or left
 * out by the world's tech level read at that moment. The world's pending trades are then merged
 * in, replacing matching entries with the world's own instances and appending the rest. Because
 * the list is never rebuilt, a later change in tech level shows only in a newly created view
 * model. A separate Boolean LiveData flag can be set and observed through its accessor pair.
 */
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

public class TradeViewModel extends AndroidViewModel {

    /**
     * No initial value is set, so getValue returns null until setSellingResource is called.
     */
    MutableLiveData<Boolean> sellingResource = new MutableLiveData<Boolean>();

    /**
     * The adapter holds this same list, so its order is the display order.
     */
    ArrayList<TradeOffer> list = new ArrayList<>();

    public TradeViewModel(Application application) {
        super(application);
        // The level is read once and gates every conditional offer below.
        int techLevel = Db.getInstance().getWorld().getTechLevel();
        // Always available:
        list.add(new TradeOffer(-1, new Resource(Resource.SKIN, 10.0), new Resource(Resource.SILVER, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 5)
            list.add(new TradeOffer(-21, new Resource(Resource.SKIN, 50.0), new Resource(Resource.SILVER, 5.0), application.getString(R.string.tradeWesternTraders), 1));
        if (techLevel >= 5)
            list.add(new TradeOffer(-23, new Resource(Resource.SKIN, 100.0), new Resource(Resource.SILVER, 10.0), application.getString(R.string.tradeWesternTraders), 2));
        list.add(new TradeOffer(-20, new Resource(Resource.FEATHER, 20.0), new Resource(Resource.SILVER, 1.0), application.getString(R.string.tradeLocalTraders)));
        list.add(new TradeOffer(-12, new Resource(Resource.FOOD, 30.0), new Resource(Resource.SILVER, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 5)
            list.add(new TradeOffer(-22, new Resource(Resource.FOOD, 150.0), new Resource(Resource.SILVER, 5.0), application.getString(R.string.tradeWesternTraders), 1));
        if (techLevel >= 5)
            list.add(new TradeOffer(-24, new Resource(Resource.FOOD, 300.0), new Resource(Resource.SILVER, 20.0), application.getString(R.string.tradeWesternTraders), 2));
        if (techLevel >= 1)
            list.add(new TradeOffer(-11, new Resource(Resource.ROPE, 10.0), new Resource(Resource.SILVER, 1.0), application.getString(R.string.tradeLocalTraders)));
        if (techLevel >= 2) {
            // Each threshold adds its offers on top of all lower thresholds, because the checks
            // are independent >= comparisons.
            list.add(new TradeOffer(-6, new Resource(Resource.SILVER, 1.0), new Resource(Resource.CROP, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-9, new Resource(Resource.CROP, 5.0), new Resource(Resource.SILVER, 3.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-13, new Resource(Resource.SILVER, 10.0), new Resource(Resource.IRON_TOOLS, 1.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 3) {
            list.add(new TradeOffer(-3, new Resource(Resource.SILVER, 2.0), new Resource(Resource.IRON_ORE, 10.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-4, new Resource(Resource.IRON_TOOLS, 1.0), new Resource(Resource.SILVER, 8.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 4) {
            list.add(new TradeOffer(-2, new Resource(Resource.SILVER, 5.0), new Resource(Resource.DOMESTIC_ANIMAL, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-10, new Resource(Resource.DOMESTIC_ANIMAL, 1.0), new Resource(Resource.SILVER, 4.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 5) {
            list.add(new TradeOffer(-14, new Resource(Resource.CLOTH, 2.0), new Resource(Resource.SILVER, 1.0), application.getString(R.string.tradeLocalTraders)));
            list.add(new TradeOffer(-17, new Resource(Resource.SILVER, 1.0), new Resource(Resource.CLOTH, 1.0), application.getString(R.string.tradeLocalTraders)));
        }
        if (techLevel >= 6) {
            list.add(new TradeOffer(-15, new Resource(Resource.BARREL, 3.0), new Resource(Resource.SILVER, 36.0), application.getString(R.string.tradeNorthernTraders), 1));
            list.add(new TradeOffer(-18, new Resource(Resource.SILVER, 15.0), new Resource(Resource.BARREL, 1.0), application.getString(R.string.tradeNorthernTraders), 1));
            list.add(new TradeOffer(-25, new Resource(Resource.SILVER, 50.0), new Resource(Resource.COOPER_MASTER, 1.0), application.getString(R.string.tradeSouthernGuilds), 2));
        }
        if (techLevel >= 7) {
            list.add(new TradeOffer(-19, new Resource(Resource.SILVER, 10.0), new Resource(Resource.GLASS, 1.0), application.getString(R.string.tradeSouthernTraders), 2));
        }
        if (techLevel >= 10) {
            list.add(new TradeOffer(-16, new Resource(Resource.GLASS, 1.0), new Resource(Resource.SILVER, 8.0), application.getString(R.string.tradeNorthernTraders), 2));
            list.add(new TradeOffer(-26, new Resource(Resource.SILVER, 100.0), new Resource(Resource.GLASS_MASTER, 1.0), application.getString(R.string.tradeSouthernGuilds), 3));
        }
        // These two offers are added at every level, so they always end the base catalogue.
        list.add(new TradeOffer(-5, new Resource(Resource.SILVER, 25.0), new Resource(Resource.GOLD, 1.0), application.getString(R.string.tradeLocalTraders)));
        list.add(new TradeOffer(-7, new Resource(Resource.GOLD, 1.0), new Resource(Resource.SILVER, 20.0), application.getString(R.string.tradeLocalTraders)));

        // Replace offers with their pending versions and add pending ones not in the list
        World world = Db.getInstance().getWorld();
        // Matching uses contains and indexOf, so it follows whatever TradeOffer.equals considers
        // equal. Replacing an entry with the world's instance makes the adapter's pending check
        // and accepted info read that same object.
        if (world.getPendingTrades() != null) {
            for (TradeOffer trade : world.getPendingTrades()) {
                if (list.contains(trade)) {
                    // indexOf returns the first match, so only one entry is replaced per pending
                    // trade.
                    list.set(list.indexOf(trade), trade);
                }
                else {
                    // A pending trade with no match in the catalogue, for example one above the
                    // current tech level, is appended after all catalogue offers.
                    list.add(trade);
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    ArrayList<TradeOffer> getList() {
        return list;
    }

    public LiveData<Boolean> getSellingResource() {
        return sellingResource;
    }

    /**
     * setValue has to be called on the main thread, as LiveData requires. Observers receive the
     * new value when they are active.
     */
    public void setSellingResource(boolean selling) {
        sellingResource.setValue(selling);
    }


}
