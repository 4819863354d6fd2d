/*
 * Records one village event as an action code plus optional details (tile, building, population,
 * resource, trade, gold), fills it through chained setters, and converts it to and from a compact
 * JSON object with short keys, storing times in whole seconds. The same non-default fields feed a
 * checksum. Display code turns the action into a localized title, a date subtitle and an image.
 * merge lets a log fold one event into another of the same action when the two are close in time.
 * Zero, and -1 for gold, mean "not set" throughout: such fields are left out of the JSON and the
 * checksum and read back as those defaults.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;

import androidx.annotation.DrawableRes;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.primitivevillage.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** Define the event, such as "built a house". */
public class Event {
    /**
     * Action codes are written as the "a" value in JSON and read back from it, so a saved code
     * must keep its number; NOT_SPECIFIED is also the unset value of gold.
     */
    public static final int NOT_SPECIFIED = -1;
    public static final int POPULATION_AMOUNT = 1;
    public static final int POPULATION_DECREASE = 2;
    public static final int BUILDING_START = 3;
    public static final int BUILDING_EXPAND = 4;
    public static final int BUILDING_EXPAND_DONE = 5;
    public static final int BUILDING_SPECIALIZE = 6;
    public static final int BUILDING_SPECIALIZE_DONE = 7;
    public static final int BUILDING_ASSIGN_WORKERS = 8;
    public static final int VILLAGE_GROWTH = 9;
    public static final int BUILDING_REMOVE = 10;
    public static final int BUILDING_REMOVE_SPECIALIZATION = 11;
    public static final int TRADE_ACCEPT_START = 13;
    public static final int TRADE_ACCEPT_DONE = 14;
    public static final int TIME_LOG = 16;
    public static final int TRASH_RESOURCE = 17;
    public static final int POPULATION_WANT_TO_JOIN = 20;
    public static final int POPULATION_FAMINE = 21;
    public static final int NON_OCCUPIED_BUILDINGS = 22;
    public static final int VILLAGE_INV_ALMOST_FULL = 23;
    public static final int VILLAGE_INV_FULL = 24;
    // Save every event with its device time (when it happened).
    int action;
    /**
     * Milliseconds; JSON keeps only whole seconds, so a value of 90500 reads back as 90000.
     */
    long deviceTime;
    // Event time reported by the GPS.
    long gpsTime;
    // Event time reported by the server.
    long serverTime;
    // Optionally track the tile that this event relates to.
    int xp;
    int yp;
    // Optionally track the building that this event relates to.
    int buildingType;
    int buildingSize;
    int buildingSpecialization;
    int buildingWorkers;
    int villagePopulation;
    int villageSize;
    /**
     * Required by TRASH_RESOURCE for its title and for merge; optional for VILLAGE_INV_FULL, whose
     * title changes when it is present.
     */
    Resource resource;
    /**
     * Uses NOT_SPECIFIED (-1) rather than 0 as its unset value, so a gold of 0 is still saved and
     * restored; unlike the other fields it does not feed the checksum.
     */
    int gold = NOT_SPECIFIED;
    // Trade: the event for that trade (start/accepted), saves the offer.
    Resource tradeOffer;
    Resource tradeCost;
    int tradeId;

    /**
     * Every field not set here starts unset (0 or null, gold -1) until a setter fills it.
     */
    public Event(int action, long deviceTime) {
        this.action = action;
        this.deviceTime = deviceTime;
    }

    /**
     * Rebuilds an event written by toJSON. "t" and "a" are required and throw JSONException if
     * absent; every other key falls back to its unset value, matching the values toJSON leaves
     * out. Times are multiplied back from seconds to milliseconds.
     */
    public Event(JSONObject obj) throws JSONException {
        this.deviceTime = obj.getLong("t") * 1000L;
        this.action = obj.getInt("a");
        xp = obj.optInt("xp", 0);
        yp = obj.optInt("yp", 0);
        buildingType = obj.optInt("bt", 0);
        buildingSize = obj.optInt("bs", 0);
        buildingSpecialization = obj.optInt("bz", 0);
        buildingWorkers = obj.optInt("bw", 0);
        villagePopulation = obj.optInt("vpop", 0);
        villageSize = obj.optInt("vs", 0);
        JSONObject resObj = obj.optJSONObject("to");
        if (resObj != null) tradeOffer = new Resource(resObj);
        resObj = obj.optJSONObject("tc");
        if (resObj != null) tradeCost = new Resource(resObj);
        resObj = obj.optJSONObject("r");
        if (resObj != null) resource = new Resource(resObj);
        tradeId = obj.optInt("ti", 0);
        this.gpsTime = obj.optLong("tg", 0) * 1000L;
        this.serverTime = obj.optLong("ts", 0) * 1000L;
        this.gold = obj.optInt("go", NOT_SPECIFIED);
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds.
     */
    public Event(int action) {
        this(action, System.currentTimeMillis());
    }

    public Event setBuilding(Building building) {
        this.buildingType = building.getType();
        this.buildingSize = building.getSize();
        this.buildingSpecialization = building.getSpecialization();
        this.buildingWorkers = building.getWorkers();
        return this;
    }

    /**
     * Records a specialization other than the building's current one; unlike the one-argument
     * form, buildingWorkers is left as it was.
     */
    public Event setBuilding(Building building, int specialization) {
        this.buildingType = building.getType();
        this.buildingSize = building.getSize();
        this.buildingSpecialization = specialization;
        return this;
    }

    public Event setVillagePopulation(int villagePopulation) {
        this.villagePopulation = villagePopulation;
        return this;
    }

    public int getVillagePopulation() {
        return villagePopulation;
    }

    public Event setVillageSize(int villageSize) {
        this.villageSize = villageSize;
        return this;
    }

    public Event setTile(HexTile tile) {
        return setTile(tile.getHexCoord());
    }

    public Event setTile(XY tile) {
        this.xp = tile.x;
        this.yp = tile.y;
        return this;
    }

    public Event setGPSTime(long gpsTime) {
        this.gpsTime = gpsTime;
        return this;
    }

    public Event setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public Event setResource(Resource resource) {
        this.resource = resource;
        return this;
    }

    public XY getTileCoord() {
        return new XY(xp, yp);
    }

    /**
     * Because zero means unset, an event on the tile at (0, 0) reports no tile, and toJSON leaves
     * its coordinates out too.
     */
    public boolean hasTile() {
        return xp !=0 || yp != 0;
    }

    /** Add information from the trade offer to this event. */
    public Event setTradeOffer(TradeOffer offer) {
        // Keeps references to the offer's own Resource objects rather than copies.
        tradeOffer = offer.offer;
        tradeCost = offer.cost;
        tradeId = offer.id;
        return this;
    }

    /** Convert to JSON. Fields that have their default value are left out. */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // Example: a deviceTime of 90500 ms is written as 90, and the JSON constructor reads it
        // back as 90000.
        obj.put("t", deviceTime / 1000L);
        obj.put("a", action);
        // Each zero or null field is skipped; the JSON constructor uses the same defaults, so a
        // round trip restores them.
        if (xp != 0) obj.put("xp", xp);
        if (yp != 0) obj.put("yp", yp);
        if (buildingType != 0) obj.put("bt", buildingType);
        if (buildingSize != 0) obj.put("bs", buildingSize);
        if (buildingSpecialization != 0) obj.put("bz", buildingSpecialization);
        if (buildingWorkers != 0) obj.put("bw", buildingWorkers);
        if (villagePopulation != 0) obj.put("vpop", villagePopulation);
        if (villageSize != 0) obj.put("vs", villageSize);
        if (tradeOffer != null) obj.put("to", tradeOffer.toJSON());
        if (tradeCost != null) obj.put("tc", tradeCost.toJSON());
        if (resource != null) obj.put("r", resource.toJSON());
        if (tradeId != 0) obj.put("ti", tradeId);
        if (gpsTime != 0) obj.put("tg", gpsTime / 1000);
        if (serverTime != 0) obj.put("ts", serverTime / 1000);
        // Compared against -1 instead of 0, so a gold of 0 is written.
        if (gold != NOT_SPECIFIED) obj.put("go", gold);
        return obj;
    }

    /**
     * Feeds the builder the same non-default values that toJSON keeps, in a fixed order of its
     * own. Times are cut to whole seconds, so an event and its JSON round-trip copy produce the
     * same input. Nested resources also receive the version. gold is not included.
     */
    void checksum(HashCodeBuilder checksum, int version) {
        checksum.addLong(deviceTime / 1000L); // Add time without ms.
        if (gpsTime != 0)
            checksum.addLong(gpsTime / 1000L);
        if (serverTime != 0)
            checksum.addLong(serverTime / 1000L);
        checksum.addInt(action);
        if (villageSize != 0)
            checksum.addInt(villageSize);
        if (villagePopulation != 0)
            checksum.addInt(villagePopulation);
        if (xp != 0)
            checksum.addInt(xp);
        if (yp != 0)
            checksum.addInt(yp);
        if (buildingType != 0)
            checksum.addInt(buildingType);
        if (buildingSize != 0)
            checksum.addInt(buildingSize);
        if (buildingSpecialization != 0)
            checksum.addInt(buildingSpecialization);
        if (buildingWorkers != 0)
            checksum.addInt(buildingWorkers);
        if (tradeOffer != null)
            tradeOffer.checksum(checksum, version);
        if (tradeCost != null)
            tradeCost.checksum(checksum, version);
        if (resource != null)
            resource.checksum(checksum, version);
        if (tradeId != 0)
            checksum.addInt(tradeId);
    }

    public CharSequence getTitle(Context context) {
        // Actions without a case, such as TIME_LOG, fall through to the generic unknown text
        // carrying the action number.
        switch (action) {
            case POPULATION_AMOUNT:
                return context.getString(R.string.eventPopAmount, villagePopulation);
            case POPULATION_DECREASE:
                return context.getString(R.string.eventPopDecrease, villagePopulation);
            case BUILDING_START:
                return context.getString(R.string.eventBuildingStart,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_EXPAND:
                // Size 0 selects the build-step text and any other size the expand-step text; for
                // the done action below, size 1 is reported as built and other sizes as expanded.
                if (buildingSize == 0)
                    return context.getString(R.string.eventBuildingBuildStep,
                            Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
                else
                    return context.getString(R.string.eventBuildingExpandStep,
                            Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_EXPAND_DONE:
                if (buildingSize == 1)
                    return context.getString(R.string.eventBuildingBuilt,
                            Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
                else
                    return context.getString(R.string.eventBuildingExpanded,
                            Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_SPECIALIZE:
                return context.getString(R.string.eventBuildingSpecStep,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_SPECIALIZE_DONE:
                return context.getString(R.string.eventBuildingSpec,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_REMOVE:
                return context.getString(R.string.eventBuildingRemoved,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_REMOVE_SPECIALIZATION:
                return context.getString(R.string.eventBuildingRemovedSpec,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case BUILDING_ASSIGN_WORKERS:
                return context.getString(R.string.eventBuildingAssign, buildingWorkers,
                        Building.getTitle(context, buildingType, buildingSize, buildingSpecialization));
            case VILLAGE_GROWTH:
                return context.getString(R.string.eventVillageGrowth, villageSize);
            case TRADE_ACCEPT_START:
                return context.getString(R.string.eventTradeStart);
            case TRADE_ACCEPT_DONE:
                return context.getString(R.string.eventTradeDone);
            case TRASH_RESOURCE:
                // resource must be set for this action; VILLAGE_INV_FULL below checks it for null
                // instead.
                return context.getString(R.string.eventTrashed, resource.getTitleWithAmount(context));
            case POPULATION_WANT_TO_JOIN:
                return context.getString(R.string.eventJoin);
            case POPULATION_FAMINE:
                return context.getString(R.string.eventFamine);
            case NON_OCCUPIED_BUILDINGS:
                return context.getString(R.string.eventIdleBuildings);
            case VILLAGE_INV_ALMOST_FULL:
                return context.getString(R.string.eventInvAlmostFull);
            case VILLAGE_INV_FULL:
                if (resource != null)
                    return context.getString(R.string.eventInvFullTrashed, resource.getTitleWithAmount(context));
                else
                    return context.getString(R.string.eventInvFull);
        }
        return context.getString(R.string.generalUnknownN, action);
    }

    public CharSequence getSubtitle() {
        // Formats deviceTime with the default locale's date-time format.
        return SimpleDateFormat.getDateTimeInstance().format(new Date(deviceTime));
    }

    @DrawableRes
    public int getImage() {
        // Building actions use the building image for its type and size, and specialization
        // actions the specialization's image. Any action without a case, such as TIME_LOG or
        // NON_OCCUPIED_BUILDINGS, gets the unknown image.
        switch (action) {
            case BUILDING_START:
            case BUILDING_EXPAND:
            case BUILDING_EXPAND_DONE:
            case BUILDING_REMOVE:
                return BuildingType.getImage(buildingType, buildingSize);
            case BUILDING_SPECIALIZE:
            case BUILDING_SPECIALIZE_DONE:
            case BUILDING_REMOVE_SPECIALIZATION:
                return BuildingSpecialization.getImage(buildingSpecialization);
            case BUILDING_ASSIGN_WORKERS:
                return R.drawable.person;
            case VILLAGE_GROWTH:
                return R.drawable.menu_village;
            case Event.POPULATION_DECREASE:
            case Event.POPULATION_AMOUNT:
            case Event.POPULATION_FAMINE:
            case Event.POPULATION_WANT_TO_JOIN:
                return R.drawable.villager;
            case Event.TRADE_ACCEPT_DONE:
            case Event.TRADE_ACCEPT_START:
                return R.drawable.menu_trade2;
            case TRASH_RESOURCE:
            case VILLAGE_INV_ALMOST_FULL:
            case VILLAGE_INV_FULL:
                return R.drawable.menu_inventory2;
        }
        return R.drawable.unknown;
    }

    /** Two events can be merged if they are the same type (and are not too far apart).
     * Returns true if the merge could be done (and then updates this event), false if not (no changes). */
    public boolean merge(Event event) {
        // Only equal actions at most 300000 ms (five minutes) apart can merge, and only the two
        // actions handled below; for any other pair it returns false and leaves this event
        // unchanged.
        if (this.action == event.action) {
            // At most five minutes apart
            if (Math.abs(event.deviceTime - this.deviceTime) > 300000L)
                return false;
            switch (this.action) {
                case BUILDING_ASSIGN_WORKERS:
                    // Same tile: the passed event's worker count replaces this one's, so a run of
                    // reassignments collapses into one event with the last count.
                    if (this.xp == event.xp && this.yp == event.yp) {
                        this.buildingWorkers = event.buildingWorkers;
                        return true;
                    }
                    break;
                case TRASH_RESOURCE:
                    // Same resource type: the amounts add up, so trashing 3 and then 2 of one type
                    // leaves a single event with amount 5. This event's resource object is changed
                    // in place.
                    if (this.resource.type == event.resource.getType()) {
                        this.resource.amount += event.resource.amount;
                        return true;
                    }
            }
        }
        return false;
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public int getAction() {
        return action;
    }

    /**
     * True once gold holds any value other than -1, whether from setGold or from the "go" key.
     */
    public boolean hasGoldSet() {
        return this.gold != NOT_SPECIFIED;
    }

    public int getGold() {
        return this.gold;
    }

    public Event setGold(int gold) {
        this.gold = gold;
        return this;
    }
}
