/*
 * Holds the complete state of one village game: the discovered hex tiles keyed by coordinate
 * string, the buildings on them, the carried and village inventories, two event logs and the trade
 * lists. A World is loaded from JSON by the constructor, created by genWorld, or filled in place
 * from another instance by apply, and toJSON writes it back with a checksum that the constructor
 * verifies. Game time moves forward through updateToNow, which runs updateTo in steps of at most
 * one hour to settle trades, production, food, storage overflow and famine. Map positions are
 * turned into hex coordinates relative to the stored center through GeoUtil and
 * getClosestTileCoord. After changes, the MutableLiveData fields receive a fresh timestamp so that
 * observers can refresh.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.io.DiskIO;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.AlarmReceiver;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.help.HelpViewModel;
import eu.obdalia.primitivevillage.ui.inventory.InventoryFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DiskIO.IOJSONObject so that DiskIO.asyncSaveToFileOnDisk in saveIfNeeded can write it
 * through toJSON and setFileName.
 */
public class World implements DiskIO.IOJSONObject {
    /**
     * Weight limit for the carried inventory. Only hasInventorySpaceFor compares against it;
     * addToInventory adds items without checking it.
     */
    int maxCarryWeight = 100;

    /**
     * Geographic anchor that every lat/lng to hex conversion is measured from. While it is null,
     * getSeenTile(LatLng), getSeenTiles(bounds) and visitAndSeeTiles return null or false.
     */
    MutableLiveData<LatLng> center = new MutableLiveData<>();
    /**
     * Resources the player carries. Lookups take the first entry of a type, so each type should
     * appear once; fixInventory reports any duplicates.
     */
    ArrayList<Resource> inventory;
    ArrayList<Resource> villageInventory;
    ArrayList<TradeOffer> openTradeOffers;
    /**
     * Trades with accepted workers. updateTo settles them, and their accept counts are subtracted
     * as busy villagers in getIdleWorkers and getWorkerOccupations.
     */
    ArrayList<TradeOffer> pendingTrades;
    /**
     * Each of these Long LiveData fields carries only a timestamp. A new value tells observers
     * that the related list changed.
     */
    MutableLiveData<Long> pendingTradesUpdated = new MutableLiveData<>();
    /**
     * Keyed by the coordinate's hashKeyString. Insertion order is kept, which fixes the order in
     * which tiles go into toJSON and checksum, so a reload followed by a re-save hashes tiles in
     * the same order.
     */
    LinkedHashMap<String, HexTile> seenTiles;
    /**
     * Derived from the tiles on load. It must stay in step with each tile's building link;
     * removeBuilding updates both.
     */
    public ArrayList<Building> buildingsCache;
    Bitmap terrainBMP;
    /**
     * Appended in time order. getLastEventOfAction scans from the end and stops at the first older
     * event, so it depends on this order.
     */
    ArrayList<Event> eventLog;
    MutableLiveData<Long> eventLogUpdated = new MutableLiveData<>();
    ArrayList<Event> hiddenEventLog;
    MutableLiveData<Long> inventoryUpdated = new MutableLiveData<>();
    MutableLiveData<Long> villageInventoryUpdated = new MutableLiveData<>();
    /**
     * Also the base of the save file name. saveIfNeeded does nothing while it is null.
     */
    String gameId;
    String name;
    String fileName;
    // Number of tiles belonging to the village
    int villageSize = 0;
    // Number of village tiles allowed after size increases
    int villageSizeAllowed = 0;
    /**
     * Total villagers. Idle villagers are this number minus building workers minus accepted trade
     * counts.
     */
    int villagePopulation = 0;
    static final int MAXDIST = Integer.MAX_VALUE;
    /**
     * Milliseconds. It is saved and hashed as whole seconds ("tu"), so the sub-second part is lost
     * on reload, but the checksum stays consistent because both sides divide by 1000.
     */
    long lastUpdate = System.currentTimeMillis();
    long lastSentToServer = 0;

    /* Offset of the area the village is mapped to. setCenter compensates the stored center for it. */
    XY centerArea = null;
    MutableLiveData<Long> centerAreaUpdated = new MutableLiveData<>();

    /**
     * Keys in the SparseIntArray that getWorkerOccupations returns, next to the building
     * specialization keys.
     */
    public static final int WORKER_IDLE = 0;
    public static final int WORKER_TRADING = -1;

    /**
     * Leaves all lists null until genWorld or apply fills them. Many getters create the lists on
     * demand for this reason.
     */
    public World() {}

    /**
     * Reads the keys that toJSON writes. The save format number "v" goes to HexTile and to
     * checksum so that older formats still decode and verify. Throws JSONException when a required
     * key is missing or when the stored checksum does not match the loaded data.
     */
    public World(Context context, JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt("v");
        gameId = jsonObject.getString("i");
        name = jsonObject.optString("n", null);
        // The building list is not stored in the file; it is rebuilt from the buildings attached
        // to the loaded tiles.
        buildingsCache = new ArrayList<>();

        seenTiles = new LinkedHashMap<>();
        JSONArray tileArr = jsonObject.getJSONArray("t");
        for (int loop = 0; loop < tileArr.length(); loop++) {
            HexTile hexTile = new HexTile(version, tileArr.getJSONObject(loop));

            seenTiles.put(hexTile.hexCoord.hashKeyString(), hexTile);

            if (hexTile.getBuilding() != null) buildingsCache.add(hexTile.getBuilding());
        }

        eventLog = new ArrayList<>();
        JSONArray eventArr = jsonObject.optJSONArray("e");
        if (eventArr != null) {
            for (int loop = 0; loop < eventArr.length(); loop++) {
                eventLog.add(new Event(eventArr.getJSONObject(loop)));
            }
        }
        // postValue can be called from any thread, unlike setValue, so observers are told of the
        // new log wherever the load runs.
        eventLogUpdated.postValue(System.currentTimeMillis());

        hiddenEventLog = new ArrayList<>();
        JSONArray hiddenEventArr = jsonObject.optJSONArray("eh");
        if (hiddenEventArr != null) {
            for (int loop = 0; loop < hiddenEventArr.length(); loop++) {
                hiddenEventLog.add(new Event(hiddenEventArr.getJSONObject(loop)));
            }
        }
        // "ct" holds the latitude and "cn" the longitude. The center is restored only when both
        // keys exist; toJSON writes them together or leaves both out.
        if (jsonObject.has("cn") && jsonObject.has("ct"))
            center.setValue(new LatLng(jsonObject.getDouble("ct"), jsonObject.getDouble("cn")));

        if (jsonObject.has("cax") && jsonObject.has("cay")) {
            centerArea = new XY(jsonObject.getInt("cax"), jsonObject.getInt("cay"));
        }

        pendingTrades = new ArrayList<>();
        JSONArray pendingTransactionsArr = jsonObject.optJSONArray("trade");
        if (pendingTransactionsArr != null) {
            for (int loop = 0; loop < pendingTransactionsArr.length(); loop++) {
                pendingTrades.add(new TradeOffer(pendingTransactionsArr.getJSONObject(loop)));
            }
        }
        pendingTradesUpdated.postValue(System.currentTimeMillis());

        openTradeOffers = new ArrayList<>();
        JSONArray openTradeOffersArr = jsonObject.optJSONArray("otrade");
        if (openTradeOffersArr != null) {
            for (int loop = 0; loop < openTradeOffersArr.length(); loop++) {
                openTradeOffers.add(new TradeOffer(openTradeOffersArr.getJSONObject(loop)));
            }
        }

        inventory = new ArrayList<>();
        JSONArray userInventoryArr = jsonObject.optJSONArray("uinv");
        if (userInventoryArr != null) {
            for (int loop = 0; loop < userInventoryArr.length(); loop++) {
                inventory.add(new Resource(userInventoryArr.getJSONObject(loop)));
            }
        }
        inventoryUpdated.postValue(System.currentTimeMillis());

        villageInventory = new ArrayList<>();
        JSONArray villageInventoryArr = jsonObject.optJSONArray("vinv");
        if (villageInventoryArr != null) {
            for (int loop = 0; loop < villageInventoryArr.length(); loop++) {
                villageInventory.add(new Resource(villageInventoryArr.getJSONObject(loop)));
            }
        }
        villageInventoryUpdated.postValue(System.currentTimeMillis());

        // "vpop" is required. "vsa" falls back to 1 for saves that lack it.
        villagePopulation = jsonObject.getInt("vpop");
        villageSizeAllowed = jsonObject.optInt("vsa", 1);
        // villageSize is recomputed by counting village tiles. The "vs" key that toJSON writes is
        // never read back.
        updateVillageSize();

        // Stored as seconds, converted back to milliseconds. "ts" is optional and becomes 0 when
        // absent.
        lastUpdate = jsonObject.getLong("tu") * 1000;
        lastSentToServer = jsonObject.optLong("ts") * 1000;

        // The checksum can only be computed here, after every hashed field is loaded. It uses the
        // file's own version, so a save written under an older format is checked the way it was
        // written.
        String receivedCS = jsonObject.getString("cs");
        String calcCS = checksum(version);
        if (!calcCS.equals(receivedCS))
            throw new JSONException("Data integrity check");
    }

    /**
     * Counts the tiles flagged as village. It must be called again after tiles change village
     * status, because the methods that read villageSize do not recount.
     */
    public void updateVillageSize () {
        villageSize = 0;

        for (HexTile hexTile : seenTiles.values()) {
            if (hexTile.isVillage() == false) continue;

            villageSize++;
        }
    }

    /**
     * Checks every pair of entries once (i below j) and reports each pair of the same type to
     * Crashlytics; the list itself is not changed. Example: three entries of one type give three
     * pairs and three reports. Lists that are null or have fewer than two entries are skipped.
     */
    private void fixInventory(ArrayList<Resource> inventory) {
        if (inventory == null) return;
        if (inventory.size() <= 1) return; // No need to fix without at least 2 items

        for (int ix = 0; ix < inventory.size() - 1; ix++) {
            for (int iy = ix + 1; iy < inventory.size(); iy++) {
                Resource r1 = inventory.get(ix);
                Resource r2 = inventory.get(iy);
                if (r1.type == r2.type) {
                    // Duplicates are only reported to Crashlytics
                    try {
                        // Reporting is wrapped in try/catch so that a Crashlytics failure cannot
                        // interrupt apply.
                        FirebaseCrashlytics.getInstance().recordException(
                                new Exception("Duplicate resource in inventory:" +
                                    (inventory == this.inventory) + " r1:" + inventory.get(ix) + " r2:" + inventory.get(iy)));
                    } catch (Exception ignore) {}
                }
            }
        }
    }

    /**
     * Replaces this world's state with that of newStateWorld while keeping this instance's list
     * objects: each list is cleared and refilled, so references obtained earlier through the
     * getters see the new content. Derived values (village distances, building bonuses, game time)
     * are then recomputed, and observers are notified. gameId is empty while the copy runs and
     * gets the new id only at the end. Always returns true.
     */
    public boolean apply(World newStateWorld) {
        gameId = "";
        name = newStateWorld.name;

        if (seenTiles != null) seenTiles.clear();
        if (buildingsCache != null) buildingsCache.clear();
        if (inventory != null) inventory.clear();
        if (villageInventory != null) villageInventory.clear();
        if (eventLog != null) eventLog.clear();
        if (hiddenEventLog != null) hiddenEventLog.clear();
        if (pendingTrades != null) pendingTrades.clear();
        if (openTradeOffers != null) openTradeOffers.clear();

        // A list that is null here is not created; the other world's list object is taken over, so
        // both worlds then share it.
        if (seenTiles != null) seenTiles.putAll(newStateWorld.seenTiles);
        else seenTiles = newStateWorld.seenTiles;
        if (buildingsCache != null) buildingsCache.addAll(newStateWorld.buildingsCache);
        else buildingsCache = newStateWorld.buildingsCache;
        if (inventory != null) inventory.addAll(newStateWorld.inventory);
        else inventory = newStateWorld.inventory;
        if (villageInventory != null) villageInventory.addAll(newStateWorld.villageInventory);
        else villageInventory = newStateWorld.villageInventory;
        if (eventLog != null) eventLog.addAll(newStateWorld.eventLog);
        else eventLog = newStateWorld.eventLog;
        if (hiddenEventLog != null) hiddenEventLog.addAll(newStateWorld.hiddenEventLog);
        else hiddenEventLog = newStateWorld.hiddenEventLog;
        if (pendingTrades != null) pendingTrades.addAll(newStateWorld.pendingTrades);
        else pendingTrades = newStateWorld.pendingTrades;
        if (openTradeOffers != null) openTradeOffers.addAll(newStateWorld.openTradeOffers);
        else openTradeOffers = newStateWorld.openTradeOffers;

        fixInventory(inventory);
        fixInventory(villageInventory);
        villageSize = newStateWorld.villageSize;
        villageSizeAllowed = newStateWorld.villageSizeAllowed;
        villagePopulation = newStateWorld.villagePopulation;
        lastUpdate = newStateWorld.lastUpdate;
        lastSentToServer = newStateWorld.lastSentToServer;
        centerArea = newStateWorld.centerArea;
        // Recomputes tile distances from the copied tiles. It needs seenTiles to be non-null.
        calcVillageDistance();
        center.setValue(newStateWorld.center.getValue());
        centerAreaUpdated.postValue(newStateWorld.centerAreaUpdated.getValue());
        gameId = newStateWorld.gameId;

        // Rebuilds performanceBonusCache on the copied buildings from their current worker counts.
        calcBonusProduction();

        // Without forcing, this catches the copied state up to the present only if lastUpdate is
        // at least one minute old.
        updateToNow(false);

        villageInventoryUpdated.postValue(System.currentTimeMillis());
        inventoryUpdated.postValue(System.currentTimeMillis());
        eventLogUpdated.postValue(System.currentTimeMillis());

        Db.getInstance().setUpdated();

        return true;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The number the constructor later passes to HexTile and checksum. Changing how children
        // serialize or hash would go with a new number here.
        int currentJSONVersion = 4;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("v", currentJSONVersion);
        jsonObject.put("i", gameId);
        jsonObject.put("n", name);
        JSONArray tilesArr = new JSONArray();
        if (seenTiles != null) {
            for (HexTile hexTile : seenTiles.values()) {
                tilesArr.put(hexTile.toJSON());
            }
        }
        jsonObject.put("t", tilesArr);
        JSONArray eventArr = new JSONArray();
        if (eventLog != null) {
            for (Event event : eventLog) {
                eventArr.put(event.toJSON());
            }
        }
        jsonObject.put("e", eventArr);
        JSONArray hiddenEventArr = new JSONArray();
        if (hiddenEventLog != null) {
            for (Event hiddenEvent : hiddenEventLog) {
                hiddenEventArr.put(hiddenEvent.toJSON());
            }
        }
        jsonObject.put("eh", hiddenEventArr);

        JSONArray pendingTransactionsArr = new JSONArray();
        if (pendingTrades != null) {
            for (TradeOffer pendingTransaction : pendingTrades) {
                pendingTransactionsArr.put(pendingTransaction.toJSON());
            }
        }
        jsonObject.put("trade", pendingTransactionsArr);
        JSONArray openTradeOffersArr = new JSONArray();
        if (openTradeOffers != null) {
            for (TradeOffer pendingTransaction : openTradeOffers) {
                openTradeOffersArr.put(pendingTransaction.toJSON());
            }
        }
        jsonObject.put("otrade", openTradeOffersArr);


        // The center is written only when set. The constructor reads it only when both keys are
        // present.
        LatLng ct = center.getValue();
        if (ct != null) {
            jsonObject.put("ct", ct.latitude);
            jsonObject.put("cn", ct.longitude);
        }
        if (centerArea != null) {
            jsonObject.put("cax", centerArea.x);
            jsonObject.put("cay", centerArea.y);
        }

        JSONArray userInventoryArr = new JSONArray();
        if (inventory != null) {
            for (Resource item : inventory) {
                userInventoryArr.put(item.toJSON());
            }
        }
        jsonObject.put("uinv", userInventoryArr);

        JSONArray villageInventoryArr = new JSONArray();
        if (villageInventory != null) {
            for (Resource item : villageInventory) {
                villageInventoryArr.put(item.toJSON());
            }
        }
        jsonObject.put("vinv", villageInventoryArr);

        jsonObject.put("vpop", villagePopulation);
        // Written for completeness; the constructor ignores it and recounts village tiles instead.
        jsonObject.put("vs", villageSize);
        jsonObject.put("vsa", villageSizeAllowed);
        jsonObject.put("tu", lastUpdate / 1000);
        jsonObject.put("ts", lastSentToServer / 1000);

        // Hashed last, after every other key is written, from the same in-memory fields the
        // constructor will check against.
        jsonObject.put("cs", checksum(currentJSONVersion));

        return jsonObject;
    }

    /**
     * Feeds the fields into the hash in a fixed order: id, optional name, population, allowed
     * size, lastUpdate in seconds, center, area offset, then the two trade lists, tiles, both
     * event logs and both inventories. A save verifies only if loading rebuilds the same values in
     * the same order. Adding a field here changes the hash for saves written without it, unless it
     * is gated by version. villageSize and lastSentToServer are not included, so changing "vs" or
     * "ts" in a file does not fail the check.
     */
    private String checksum(int version) {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.addString(gameId);
        if (name != null) hcb.addString(name);
        hcb.addInt(villagePopulation);
        hcb.addInt(villageSizeAllowed);
        hcb.addLong(lastUpdate / 1000);
        if (center.getValue() != null) {
            hcb.addDouble(center.getValue().latitude);
            hcb.addDouble(center.getValue().longitude);
        }
        if (centerArea != null) {
            hcb.addInt(centerArea.x);
            hcb.addInt(centerArea.y);
        }
        if (pendingTrades != null) {
            for (TradeOffer offer : pendingTrades) {
                offer.checksum(hcb, version);
            }
        }
        if (openTradeOffers != null) {
            for (TradeOffer offer : openTradeOffers) {
                offer.checksum(hcb, version);
            }
        }
        if (seenTiles != null) {
            for (HexTile tile : seenTiles.values()) {
                tile.checksum(hcb, version);
            }
        }
        if (eventLog != null) {
            for (Event event : eventLog) {
                event.checksum(hcb, version);
            }
        }
        if (hiddenEventLog != null) {
            for (Event hiddenEvent : hiddenEventLog) {
                hiddenEvent.checksum(hcb, version);
            }
        }
        if (inventory != null) for (Resource resource : inventory) {
            resource.checksum(hcb, version);
        }
        if (villageInventory != null) for (Resource resource : villageInventory) {
            resource.checksum(hcb, version);
        }

        return hcb.getHashString();
    }

    public LiveData<LatLng> getCenter() {
        return center;
    }

    /**
     * When an area offset is set, the stored center becomes the center of tile (-centerArea.x,
     * -centerArea.y) computed from newCenter, not newCenter itself. The offset in effect at the
     * time of this call is used, so setCenterArea has to come first for the shift to apply. The
     * world is then saved.
     */
    public void setCenter(Context context, LatLng newCenter) {
        LatLng compensatedCenter = newCenter;
        if (this.centerArea != null) {
            compensatedCenter = HexTile.getTileCenter(newCenter, new XY(-centerArea.x, -centerArea.y));
        }
        center.setValue(compensatedCenter);
        saveIfNeeded(context);
    }

    @Nullable
    public HexTile getSeenTile(XY hexCoord) {
        return getSeenTile(hexCoord.x, hexCoord.y);
    }

    @Nullable
    public HexTile getSeenTile(int hexCoordX, int hexCoordY) {
        if (seenTiles == null) return null;
        return seenTiles.get(XY.hashKeyString(hexCoordX, hexCoordY));
    }

    /**
     * Depends only on the coordinates (context is not read), so a given tile always gets the same
     * type. The checks run in a fixed order: rand below -1 is tested before rand below 0, and rand
     * above 3 before rand above 2. Example for (0,0): rand ≈ 1 + sin(-1.19) + sin(1.43) ≈ 1.06,
     * rand2 = 0, rand3 ≈ sin(-1.43) + sin(1.33) ≈ -0.02, so no threshold matches and the result is
     * 1.
     */
    private int getTerrain(Context context, int hexX, int hexY) {
        // Terrain type from overlapping sine waves over the hex coordinates
        final double rand = Math.sin(hexX*0.11) + 1 + Math.sin(hexY*0.19) +
        Math.sin(((hexX-7)+hexY)*0.17) + Math.sin((((hexY+11)-hexX)*0.13));

        final double rand2 = Math.sin(hexX*0.3) + Math.sin(hexY*0.3);
        final double rand3 = Math.sin(hexX*0.17) + Math.sin(hexY*0.11) +
        Math.sin(((hexX-11)+hexY)*0.13) + Math.sin((((hexY+7)-hexX)*0.19));

        if (rand < -1) {
            return 2;
        }
        if (rand < 0) {
            if (rand3 > 0) return 10;
            else return 11;
        }
        if (rand > 3) {
            return 8;
        }
        if (rand > 2) {
            if (rand2 > 1.8) {
                return 5;
            }
            return 4;
        }

        if (rand2 > 1.5) {
            return 3;
        }
        if (rand3 > 0.8) {
            return 6;
        }
        if (rand3 > 0) {
            return 7;
        }

        return 1;
    }

    /**
     * Coordinates use a doubled layout in which x + y must be even. An odd sum is rejected; Java's
     * -1 % 2 == -1 is still not 0, so negative odd sums are rejected too. Returns false without
     * changes for a tile already seen. A new tile starts with type 0 and then gets its terrain.
     */
    public boolean seeTile(Context context, int x, int y, boolean calcVillageDistance) {
        if ((x + y) % 2 != 0) throw new RuntimeException("Invalid hex coord");

        HexTile seenTile = getSeenTile(x, y);
        if (seenTile != null) {
            return false;
        }

        HexTile tile = new HexTile(x, y, 0);
        tile.discoveredTime = System.currentTimeMillis();

        if (seenTiles == null) seenTiles = new LinkedHashMap<>();

        // The origin tile, where genWorld puts the village, always gets type 1 instead of the
        // computed terrain.
        if (x == 0 && y == 0) tile.type = 1;
        else tile.type = getTerrain(context, x, y);

        seenTiles.put(tile.hexCoord.hashKeyString(), tile);

        // Spreads village distances from the new tile when requested. genWorld turns this off and
        // computes everything once at the end.
        if (calcVillageDistance) calcVillageDistance(tile.hexCoord);

        // Returns true if the tile was not seen before
        return true;
    }

    /**
     * Reveals the tile under the location and its six neighbours. In the doubled layout, left and
     * right are x ± 2, and the diagonals are x ± 1 with y ± 1. Returns false with no changes when
     * there is no location, no center, or the location is farther from the center than
     * Constants.BOARD_MAX_RADIUS.
     */
    public boolean visitAndSeeTiles(Context context, LatLng location) {
        if (location == null) return false;
        LatLng center = this.center.getValue();
        if (center == null) return false;

        if (GeoUtil.distance(center, location) > Constants.BOARD_MAX_RADIUS) return false;

        float x = GeoUtil.lngToX(location.longitude, center);
        float y = GeoUtil.latToY(location.latitude, center);

        XY hexCoord = getClosestTileCoord(x, y);
        if (hexCoord == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("No hexCoord"));
            return false;
        }

        // True if any new tile was seen
        boolean invalidated = false;

        // |= is used rather than ||, so all seven seeTile calls run even after an earlier one
        // returned true. Short-circuiting would leave the remaining neighbours unrevealed.
        invalidated |= seeTile(context, hexCoord.x, hexCoord.y, true); // Center
        invalidated |= seeTile(context, hexCoord.x - 2, hexCoord.y, true);  // Left
        invalidated |= seeTile(context, hexCoord.x - 1, hexCoord.y - 1, true);  // Top left
        invalidated |= seeTile(context, hexCoord.x + 1, hexCoord.y - 1, true);  // Top right
        invalidated |= seeTile(context, hexCoord.x + 2, hexCoord.y, true);  // Right
        invalidated |= seeTile(context, hexCoord.x + 1, hexCoord.y + 1, true);  // Bottom right
        invalidated |= seeTile(context, hexCoord.x - 1, hexCoord.y + 1, true);  // Bottom left

        return invalidated;
    }

    public int countSeenTiles() {
        if (seenTiles == null) return 0;

        return seenTiles.size();
    }

    /**
     * Starts a new game: a random id, no area offset, the village on tile (0,0), and every tile
     * within hex distance 2 revealed. The rows run from y = -2 to 2 and the columns from x = -4 to
     * 4, because x steps by 2 between neighbours in a row; odd-parity pairs are skipped. center is
     * reset to null, so map-based lookups return nothing until setCenter places the village.
     */
    public void genWorld(Context context) {
        // Generate initial see tiles
        final int seeDistance = 2;

        gameId = UUID.randomUUID().toString();
        centerArea = null;

        seenTiles = new LinkedHashMap<>();

        seeTile(context, 0, 0, false);
        // Not null: seeTile created this tile on the line before, into a fresh map.
        HexTile centralTile = getSeenTile(0, 0);

        // This is the current village location
        centralTile.setVillage(true);

        for (int yd = -seeDistance; yd <= seeDistance; yd++) {
            for (int xd = -seeDistance * 2; xd <= seeDistance * 2; xd++) {
                if ((xd + yd) % 2 != 0) continue;

                // Hex distance from the center
                double tempR = centralTile.hexTileDist(xd, yd);
                if (tempR > seeDistance) continue;

                seeTile(context, xd, yd, false);
            }
        }

        // Runs once after all tiles exist, so the distances see the full revealed area.
        calcVillageDistance();

        buildingsCache = new ArrayList<>();

        if (villageInventory == null) villageInventory = new ArrayList<>();
        else villageInventory.clear();

        // The new village begins with an amount of 2 of resource type 5, the type that updateTo
        // consumes per villager.
        villageInventory.add(new Resource(5, 2));

        if (inventory == null) inventory = new ArrayList<>();
        else inventory.clear();

        if (eventLog != null) eventLog.clear();
        if (hiddenEventLog != null) hiddenEventLog.clear();

        villagePopulation = 0;
        // Agrees with the single village tile set above.
        villageSize = 1;
        villageSizeAllowed = 1;

        name = null;

        if (inventory == null) inventory = new ArrayList<>();

        center.setValue(null);
    }

    @Nullable
    public HexTile getSeenTile(LatLng location) {
        if (location == null) return null;

        LatLng center = this.center.getValue();
        if (center == null) return null;

        float x = GeoUtil.lngToX(location.longitude, center);
        float y = GeoUtil.latToY(location.latitude, center);
        XY hexCoord = getClosestTileCoord(x, y);
        String tileKey = hexCoord.hashKeyString();

        return seenTiles.get(tileKey);
    }

    /**
     *
     * @param x
     * @param y
     * @return The closest hex coordinate for the X, Y
     */
    public XY getClosestTileCoord(double x, double y) {
        double xp = HexTile.getXPFromX(x);
        double yp = HexTile.getYPFromY(y);

        // Find the surrounding grid square; the closest hex is the one above or below depending on the x offset
        int nearestYTileBelow = (int)Math.floor(yp);
        int nearestYTileAbove = (int)Math.ceil(yp);
        if (nearestYTileAbove == nearestYTileBelow) nearestYTileAbove++;

        int nearestXTileLeft = (int)Math.floor(xp);
        int nearestXTileRight = (int)Math.ceil(xp);
        if (nearestXTileRight == nearestXTileLeft) nearestXTileRight++;

        // Parities are compared with == 0 on each side, which stays correct for negative values
        // where % gives -1. True when left + below is odd, in which case the valid corners are
        // (right, below) and (left, above).
        boolean xAtOddPosition = (nearestXTileLeft % 2 == 0) ^ (nearestYTileBelow % 2 == 0);
        if (xAtOddPosition) {
            // Row offset
            double max = (1 + xp - nearestXTileLeft) / 3.0;
            if (yp - nearestYTileBelow < max) return new XY(nearestXTileRight, nearestYTileBelow);
            return new XY(nearestXTileLeft, nearestYTileAbove);
        }
        // Example: xp = 0.5, yp = 0.2 gives an even corner sum, so max = (2 - 0.5) / 3 = 0.5; 0.2
        // < 0.5 gives (0, 0). With xp = 0.9 and yp = 0.8, max ≈ 0.37, so the result is (1, 1).
        double max = (2 - (xp - nearestXTileLeft)) / 3.0;
        if (yp - nearestYTileBelow < max) return new XY(nearestXTileLeft, nearestYTileBelow);
        return new XY(nearestXTileRight, nearestYTileAbove);
    }

    /**
     * One tile per cached building, in cache order. The list is empty when there are no buildings.
     */
    public ArrayList<HexTile> getBuildingTiles() {
        ArrayList<HexTile> results = new ArrayList<>();

        if (buildingsCache != null) {
            for (Building building : buildingsCache) {
                results.add(building.getTile());
            }
        }

        return results;
    }

    public ArrayList<Building> getBuildingsCache() {
        if (buildingsCache == null) buildingsCache = new ArrayList<>();

        return buildingsCache;
    }

    /**
     * Returns null, not an empty list, when no center is set. Otherwise the map corners are
     * converted to local x/y and passed to the coordinate version.
     */
    public ArrayList<HexTile> getSeenTiles(LatLngBounds bounds) {
        LatLng center = this.center.getValue();
        if (center == null) return null;
        float y1f = GeoUtil.latToY(bounds.southwest.latitude, center);
        float y2f = GeoUtil.latToY(bounds.northeast.latitude, center);

        return getSeenTiles(
                GeoUtil.lngToX(bounds.southwest.longitude, center), y1f,
                GeoUtil.lngToX(bounds.northeast.longitude, center), y2f);
    }

    /**
     * Pads the range by 25 units horizontally and halfTileMaxWidth vertically so that tiles whose
     * centers lie just outside, but whose shapes overlap the range, are included. It then checks
     * every even-parity grid point in the padded box, so the cost grows with the box area. The
     * loops run only when the converted start values are not greater than the end values.
     */
    public ArrayList<HexTile> getSeenTiles(double x1, double y1, double x2, double y2) {
        int startX = (int)Math.floor(HexTile.getXPFromX(x1 - 25));
        int endX = (int)Math.ceil(HexTile.getXPFromX(x2 + 25));
        int startY = (int)Math.floor(HexTile.getYPFromY(y1 - HexTile.halfTileMaxWidth));
        int endY = (int)Math.ceil(HexTile.getYPFromY(y2 + HexTile.halfTileMaxWidth));

        ArrayList<HexTile> result = new ArrayList<>();

        for (int posy = startY ; posy <= endY ; posy++) {
            for (int posx = startX ; posx <= endX ; posx++) {
                if ((posx + posy) % 2 != 0) continue;
                HexTile tile = getSeenTile(posx, posy);
                if (tile == null) continue;
                result.add(tile);
            }
        }

        return result;
    }

    public ArrayList<Resource> getInventory() {
        if (inventory == null) {
            inventory = new ArrayList<>();
        }

        return inventory;
    }

    public double getInventoryWeight() {
        return Resource.getWeight(getInventory());
    }

    public int getMaxCarryWeight() {
        return maxCarryWeight;
    }

    public boolean hasInventorySpaceFor(Resource ... items) {
        // Example: 90 carried plus 10 offered gives exactly 100, which still fits because the test
        // is <=.
        return Resource.getWeight(getInventory()) + Resource.getWeight(items) <= maxCarryWeight;
    }

    /**
     * Each item posts its own inventoryUpdated value.
     */
    public void addToInventory(Resource ... items) {
        for (Resource item : items) addToInventory(item);
    }

    /**
     * Adds to an existing entry of the same type, or appends a new Resource built from item.
     * setValue must run on the main thread, unlike the postValue used elsewhere.
     */
    public void addToInventory(Resource item) {
        Resource itemInInv = getInventoryResource(item.getType());
        if (itemInInv == null) {
            if (inventory == null) inventory = new ArrayList<>();
            inventory.add(new Resource(item));
        } else {
            itemInInv.amount += item.amount;
        }



        inventoryUpdated.setValue(System.currentTimeMillis());
    }

    /**
     * Does nothing unless isVillageInRange. Otherwise everything carried moves to the village, and
     * the in-building storage weight is compared with capacity: above 100% shows the full message,
     * above 90% the almost-full one. Example: capacity 100 and weight 95 gives the almost-full
     * message. Both messages carry an action that opens the inventory dialog.
     */
    public void autoDropAtVillageIfNear(@NonNull Fragment parent) {
        if (isVillageInRange() == false) return;

        dropAllAtVillage();
        double villageInvWeight = Resource.getInBuildingStorage(getVillageInventory());
        double inBuildingStorageTotal = getTotalInBuildingStorageSpace();
        Context context = parent.getContext();
        if (villageInvWeight > inBuildingStorageTotal) {
            MessageQueue.addMessage(new Message(context.getString(R.string.eventInvFull), 0)
                    .setAction(v -> {
                        FragmentManager manager = parent.getChildFragmentManager();
                        // The tag lookup keeps a second inventory dialog from opening when the
                        // user taps the action while one is already shown.
                        Fragment existingDialog = manager.findFragmentByTag(InventoryFragment.class.getName());
                        if (existingDialog == null) {
                            InventoryFragment inventoryFragment = InventoryFragment.newInstance();
                            inventoryFragment.show(manager, InventoryFragment.class.getName());
                        }
                    }, context.getString(R.string.inventoryTitle)));
        } else if (villageInvWeight > inBuildingStorageTotal * 0.9) {
            MessageQueue.addMessage(new Message(context.getString(R.string.eventInvAlmostFull), 0)
                    .setAction(v -> {
                        FragmentManager manager = parent.getChildFragmentManager();
                        Fragment existingDialog = manager.findFragmentByTag(InventoryFragment.class.getName());
                        if (existingDialog == null) {
                            InventoryFragment inventoryFragment = InventoryFragment.newInstance();
                            inventoryFragment.show(manager, InventoryFragment.class.getName());
                        }
                    }, context.getString(R.string.inventoryTitle)));
        }

        // Shows help episode 4 one time per user. The preference is cleared only when the dialog
        // was actually shown, so a skip caused by an open help dialog leaves it pending.
        if (Preferences.getBooleanUserPreference(parent.getContext(), "ui", "show_drop", true)) {
            FragmentManager manager = parent.getChildFragmentManager();
            Fragment existingDialog = manager.findFragmentByTag(HelpFragment.class.getName());
            if (existingDialog == null) {
                HelpViewModel viewModel = new ViewModelProvider(parent.requireActivity()).get(HelpViewModel.class);
                viewModel.setEpisode(4);
                HelpFragment helpFragment = HelpFragment.newInstance();
                helpFragment.show(manager, HelpFragment.class.getName());
                Preferences.setBooleanUserPreference(parent.getContext(), "ui", "show_drop", false);
            }
        }
    }

    /**
     * Each carried entry is merged into the village inventory by type, then the carried list is
     * emptied. It uses setValue for both notifications, so it must run on the main thread.
     */
    public void dropAllAtVillage() {
        if (inventory == null || inventory.size() == 0) return;

        for (Resource item : inventory) {
            addToVillageInventory(item.getType(), item.amount);
        }
        inventory.clear();

        inventoryUpdated.setValue(System.currentTimeMillis());
        villageInventoryUpdated.setValue(System.currentTimeMillis());
    }

    public void trashFromUserInventory(Resource trashItem) {
        // Trashing more than is held removes the whole entry rather than going negative. Example:
        // holding 3 and trashing 5 removes the entry. A type that is not held is ignored.
        if (trashItem.amount < 0) throw new RuntimeException("Removing negative from inventory");

        Resource itemInInv = getInventoryResource(trashItem.getType());
        if (itemInInv == null) return;

        if (itemInInv.amount > trashItem.amount) itemInInv.amount -= trashItem.amount;
        else {
            inventory.remove(itemInInv);
        }

        inventoryUpdated.postValue(System.currentTimeMillis());
    }

    public void trashFromVillageInventory(Resource trashItem) {
        if (trashItem.amount < 0) throw new RuntimeException("Removing negative from village inventory");

        Resource itemInInv = getVillageInventoryResource(trashItem.getType());
        if (itemInInv == null) return;

        // Same rule as for the carried inventory. The amount is set to 0 before removal, so any
        // other reference to this entry reads 0.
        if (itemInInv.amount > trashItem.amount) itemInInv.amount -= trashItem.amount;
        else {
            itemInInv.amount = 0;
            villageInventory.remove(itemInInv);
        }

        villageInventoryUpdated.postValue(System.currentTimeMillis());
    }

    public boolean hasInUserOrVillageInventory(Resource neededItem) {
        // Example: a need of 5 with 2 carried and 3 in the village gives 2 + 3 >= 5, so the result
        // is true.
        if (neededItem.amount < 0) return true; // Negative amounts are always available

        Resource userResource = getInventoryResource(neededItem.getType());
        Resource villageResource = getVillageInventoryResource(neededItem.getType());
        double userRes = userResource == null ? 0 : userResource.amount;
        double villageRes = villageResource == null ? 0 : villageResource.amount;

        return userRes + villageRes >= neededItem.amount;
    }

    /**
     * The total of both inventories is checked first, so on failure nothing is removed. Carried
     * stock is used before village stock. Example: wanting 5 with 2 carried and 4 in the village
     * removes the carried entry, leaves 3 to take, and lowers the village entry to 1.
     */
    public boolean removeFromUserOrVillageInventory(Resource wantedItem) {
        if (wantedItem.amount < 0) {
            // Removing a negative amount adds to the village inventory
            addToVillageInventory(wantedItem.getType(), -wantedItem.amount);
            return true;
        }

        Resource userResource = getInventoryResource(wantedItem.getType());
        Resource villageResource = getVillageInventoryResource(wantedItem.getType());
        double userResAmount = userResource == null ? 0 : userResource.amount;
        double villageResAmount = villageResource == null ? 0 : villageResource.amount;
        if (wantedItem.amount > userResAmount + villageResAmount) return false;

        double amountLeft = wantedItem.amount;
        if (userResource != null) {
            if (userResource.amount >= amountLeft) {
                userResource.amount -= amountLeft;
                inventoryUpdated.postValue(System.currentTimeMillis());
                return true;
            } else {
                amountLeft -= userResource.amount;
                inventory.remove(userResource);
                inventoryUpdated.postValue(System.currentTimeMillis());
            }
        }

        // An exact match removes the village entry. Otherwise the remainder is subtracted, which
        // the earlier total check keeps non-negative.
        if (villageResource.amount == amountLeft) {
            villageInventory.remove(villageResource);
        } else {
            villageResource.amount -= amountLeft;
        }
        villageInventoryUpdated.postValue(System.currentTimeMillis());

        return true;
    }

    /**
     * Returns the first entry of the type, which relies on one entry per type.
     */
    private Resource getInventoryResource(int type) {
        if (inventory == null || inventory.size() == 0) return null;

        for (Resource item : inventory) {
            if (item.getType() == type) return item;
        }

        return null;
    }

    public ArrayList<Resource> getVillageInventory() {
        if (villageInventory == null) villageInventory = new ArrayList<>();

        return villageInventory;
    }

    /**
     * Automatically adds or removes depending on sign of amount
     * @param type
     * @param amount Positive of negative amount, zero does nothing
     */
    public void changeVillageInventory(int type, double amount) {
        // For a negative amount, an entry of the type must already exist; updateTo checks this
        // before passing negative food. The amount is clamped at 0 and the entry is kept. No
        // LiveData is posted here.
        if (amount == 0) return;

        if (amount > 0) {
            addToVillageInventory(type, amount);
        } else {
            Resource resource = getVillageInventoryResource(type);
            resource.amount += amount;
            if (resource.amount < 0) resource.amount = 0;
        }
    }

    /**
     * Merges by type or appends a new entry. It posts no LiveData, so callers that need observers
     * updated must post villageInventoryUpdated themselves.
     */
    public void addToVillageInventory(int type, double amount) {
        Resource resource = getVillageInventoryResource(type);
        if (resource == null) {
            if (villageInventory == null) villageInventory = new ArrayList<>();
            villageInventory.add(new Resource(type, amount));
        } else {
            resource.amount += amount;
        }
    }

    public double getUserAndVillageInventoryResourceAmount(int type) {
        double amount = 0;

        Resource resource = getInventoryResource(type);
        if (resource != null) amount += resource.amount;

        resource = getVillageInventoryResource(type);
        if (resource != null) amount += resource.amount;

        return amount;
    }

    public double getVillageInventoryResourceAmount(int type) {
        Resource item = getVillageInventoryResource(type);
        if (item == null) return 0;

        return item.amount;
    }

    Resource getVillageInventoryResource(int type) {
        if (villageInventory == null || villageInventory.size() == 0) return null;

        for (Resource resource : villageInventory) {
            if (resource.getType() == type) return resource;
        }

        return null;
    }

    public LiveData<Long> getInventoryUpdated() {
        return inventoryUpdated;
    }

    public LiveData<Long> getVillageInventoryUpdated() {
        return villageInventoryUpdated;
    }

    public int getTechLevel() {
        // Village size 0-5: 0
        // 6-11: 1
        // 12-17: 2
        for (int level = 0; ; level++) {
            // For non-negative sizes this equals villageSize / 6; for example, 13 tiles gives
            // level 2.
            if (villageSize < (level + 1) * 6) return level;
        }
    }

    public int getNextTechLevelSize() {
        // Next multiple of 6 strictly above the current size: 7 gives 12, and 12 gives 18.
        return villageSize + 6 - villageSize % 6;
    }

    public int getVillageSize() {
        return villageSize;
    }

    public int getVillageSizeAllowed() {
        return villageSizeAllowed;
    }

    public int getVillagePopulation() {
        return villagePopulation;
    }

    public double getVillageTotalHousing() {
        double total = 0;

        if (buildingsCache != null) for (Building building : buildingsCache) {
            total += building.holdPeople();
        }

        return total;
    }

    public double getTotalInBuildingStorageSpace()  {
        // Starts from a base capacity of 100 and adds each building's storage scaled by its
        // performance factor. Example: one building with storage 50 and factor 0.8 gives 140.
        double total = 100;
        if (buildingsCache != null) for (Building building : this.buildingsCache) {
            total += building.storage() * building.perfFactor();
        }

        return total;
    }

    /**
     * Not clamped: if assignments exceed the population the result is negative, and hasIdleWorkers
     * treats that as having no idle workers.
     */
    public int getIdleWorkers() {
        int working = 0;

        if (buildingsCache != null) for (Building building : buildingsCache) {
            working += building.getWorkers();
        }

        if (pendingTrades != null) for (TradeOffer pendingTransaction : pendingTrades) {
            working += pendingTransaction.getAcceptedCount();
        }

        return villagePopulation - working;
    }

    public boolean hasIdleWorkers() {
        return getIdleWorkers() > 0;
    }

    /**
     * Moving lastUpdate back makes the next updateToNow simulate that much extra time. Example: -2
     * h gives two one-hour steps plus the remaining minutes.
     */
    public void debugModifyLastUpdated(long millis) {
        lastUpdate += millis;
    }

    /**
     * Synchronized so that two callers cannot advance the same interval twice. A non-forced call
     * returns false unless at least one minute has passed. Example: 2.5 h elapsed runs updateTo
     * for 1 h, 1 h and then 0.5 h. If the clock is behind lastUpdate, a non-forced call returns
     * false, while a forced call reaches updateTo and throws.
     */
    public synchronized boolean updateToNow(boolean force) {
        long nowTime = System.currentTimeMillis();

        if (force == false && nowTime < lastUpdate + 60 * 1000) return false;

        /*
         * If time delta is large, split it into hours to allow village events to update during
         * a single time change.
         */

        while (nowTime - lastUpdate > 60 * 60 * 1000) {
            long toTime = lastUpdate + 60 * 60 * 1000;
            updateTo(toTime);
        }

        updateTo(nowTime);

        return true;
    }

    private void updateTo(long toTime) {
        long timeDiff = toTime - lastUpdate;
        // Steps must move forward. Every step uses the difference from lastUpdate, and the method
        // sets lastUpdate to toTime only at its end.
        if (timeDiff < 0) throw new RuntimeException("Time turning back, it should never have come here");

        // Trades are settled before production and consumption, so goods delivered in this step
        // are available to them.
        if (pendingTrades != null) {
            Iterator<TradeOffer> iterator = pendingTrades.iterator();
            while (iterator.hasNext()) {
                TradeOffer pendingTransaction = iterator.next();

                Long acceptDropTime = pendingTransaction.getFirstAcceptTime();
                // An accept is done once its first accept time plus the trade's time to accept is
                // strictly earlier than toTime. The loop repeats because several accepts can
                // finish within one step; each delivers the offer amount to the village and logs
                // an event that carries the current amount of resource type 6.
                while (acceptDropTime != null && acceptDropTime + pendingTransaction.getTimeToAccept() < toTime) {
                    addToVillageInventory(pendingTransaction.offer.type, pendingTransaction.offer.amount);
                    addEvent(new Event(Event.TRADE_ACCEPT_DONE)
                            .setTradeOffer(pendingTransaction)
                            .setGold((int)getVillageInventoryResourceAmount(6)));
                    pendingTransaction.removeAccept(acceptDropTime);
                    pendingTradesUpdated.postValue(System.currentTimeMillis());
                    acceptDropTime = pendingTransaction.getFirstAcceptTime();
                }

                // Trades with no accepts left are removed through the iterator, which avoids the
                // ConcurrentModificationException that a direct list removal would raise during
                // the loop.
                if (pendingTransaction.hasAnyAccept() == false) iterator.remove();
            }
        }


        /*
         * Apply production of the buildings with workers
         */
        if (buildingsCache != null) for (Building building : buildingsCache) {
            // Only buildings with workers produce. They receive the step length in milliseconds.
            if (building.getWorkers() > 0) building.applyChangesToVillageInventory(this, timeDiff);
        }

        /*
         * Villagers eat food
         */
        Resource resource = getVillageInventoryResource(5);
        // One unit per villager per hour. Example: 4 villagers over 30 minutes need 2.0 units.
        double foodNeeded = (double) villagePopulation * timeDiff / (3600 * 1000);
        int addHunger = 0;
        // The 0.1 tolerance keeps rounding from causing hunger when stock and need are almost
        // equal.
        if (resource == null || resource.amount < foodNeeded - 0.1) {
            addHunger = 1;
        }
        // Consumption is clamped at zero and skipped when no food entry exists; hunger was already
        // decided above.
        if (resource != null) changeVillageInventory(5, -foodNeeded);

        /*
         * Drop random items while the village storage is over its limit
         */
        double inBuildingStorageTotal = getTotalInBuildingStorageSpace();
        double itemWeight = Resource.getInBuildingStorage(getVillageInventory());
        if (itemWeight > inBuildingStorageTotal) {
            // Seeded from the clock. tries counts only rejected picks, so the loop ends after 100
            // rejections even if storage is still over the limit.
            Random rand = new Random(System.currentTimeMillis());
            int tries = 0;
            while (itemWeight > inBuildingStorageTotal && tries < 100) {
                int ix = rand.nextInt(villageInventory.size());
                if (ix == villageInventory.size()) ix--;
                Resource r = villageInventory.get(ix);
                double validAmount = r.getInBuildingStorageSpace();
                if (validAmount <= 1 || r.mayRemovedFromBuildingStoragePriority() == false) {
                    tries++;
                    continue;
                }
                // Each pick removes a twentieth of the entry, at least 1. Example: 45 gives 2 and
                // 10 gives 1. Only that amount's in-building weight is subtracted from the running
                // total.
                int remAmount = (int)((r.amount) / 20);
                if (remAmount < 1) remAmount = 1;
                r.amount -= remAmount;
                itemWeight -= Resource.getInBuildingStorageSpace(r.getType(), remAmount);
                addEvent(new Event(Event.VILLAGE_INV_FULL, toTime).setResource(new Resource(r.getType(), remAmount)));
            }
        }

        /*
         * Famine: lose one villager, at most once per hour
         */
        if (addHunger != 0 && villagePopulation > 0 &&
                getLastEventOfAction(Event.POPULATION_DECREASE, System.currentTimeMillis() - 59 * 60 * 1000) == null) {
            // A villager is lost only when hunger occurred and no POPULATION_DECREASE event
            // appears in the log within the last 59 minutes, measured from the current clock.
            Event event = new Event(Event.POPULATION_DECREASE, toTime)
                    .setVillagePopulation(villagePopulation - 1);

            // When no one is idle, a worker is first taken from a building that does not produce
            // resource type 5, so food production is kept.
            if (hasIdleWorkers() == false) {
                // Remove a worker from a building that is not producing food
                for (Building b : buildingsCache) {
                    if (b.getWorkers() > 0 &&
                            b.isProducing(5) == false) {
                        b.removeWorker();
                        event.setTile(b.getTile());
                        break;
                    }
                }
            }
            // If still no one is idle, a worker is taken from the first building that has any,
            // whatever it produces.
            if (hasIdleWorkers() == false) {
                for (Building b : buildingsCache) {
                    if (b.getWorkers() > 0) {
                        b.removeWorker();
                        event.setTile(b.getTile());
                        break;
                    }
                }
            }

            // The population is reduced after the worker removal so that the assigned workers do
            // not outnumber the villagers left.
            villagePopulation--;

            addEvent(event);
        }

        lastUpdate = toTime;
    }

    boolean hasBuildingWithSpecializationAndWorker(int specialization) {
        if (buildingsCache != null) for (Building b : buildingsCache) {
            if (b.getSpecialization() == specialization && b.getWorkers() > 0) return true;
        }
        return false;
    }

    /**
     * Count the buildings with spec or wanted spec
     * @param specialization
     * @return
     */
    int countSpecAndWantedSpec(int specialization) {
        // A building counts once even when both its current and its wanted specialization match.
        int count = 0;
        if (buildingsCache != null) for (Building b : buildingsCache) {
            if (b.specialization == specialization || b.wantedSpecialization == specialization) count++;
        }
        return count;
    }

    public double getGrowRate() {
        double growRate = 1;

        // Above 100 villagers the rate becomes 500 / (pop + 400). Example: 150 gives 500 / 550 ≈
        // 0.91, and it reaches exactly 1 at 100.
        int pop = villagePopulation;
        if (pop > 100) {
            pop += 400;
            growRate = 500.0 / pop;
        }

        /* 20% bonus for specialization 17 with workers */
        if (hasBuildingWithSpecializationAndWorker(17)) growRate = growRate * 1.2;

        // 20% bonus for specialization 18 with workers
        if (hasBuildingWithSpecializationAndWorker(18)) growRate = growRate * 1.2;

        return growRate;
    }

    /**
     * Computes how many villagers may join now, without changing the population. The window is 8 h
     * / growRate; a POPULATION_AMOUNT event inside the window shortens it to the time since that
     * event. Each hour of the window, multiplied by growRate, allows one villager. Example: rate 1
     * with the last event 3.5 h ago allows 3. Both full-housing and no-food results log a
     * POPULATION_AMOUNT event, which restarts the window.
     */
    public int mayIncreasePopulationAmount(Context context) {
        double growRate = getGrowRate();

        long foodTime = (long)(1000 * 60 * 60 * 8 / growRate);
        Event foodConsumption = getLastEventOfAction(Event.POPULATION_AMOUNT, System.currentTimeMillis() - foodTime);
        if (foodConsumption != null) {
            foodTime = System.currentTimeMillis() - foodConsumption.getDeviceTime();
        }
        // Passed time must be at least 1 hour
        if (foodTime < 1000 * 60 * 60) return 0;

        double timeMS = foodTime;
        timeMS = timeMS * growRate;
        int increaseAmount = (int) (timeMS / (1000 * 60 * 60));

        double totalHousing = getVillageTotalHousing();
        // Without housing there is no growth, and no event or message is logged.
        if (totalHousing == 0) return 0;

        // No room for more villagers
        if (villagePopulation + 1 > totalHousing) {
            addEvent(new Event(Event.POPULATION_AMOUNT).setVillagePopulation(villagePopulation));
            MessageQueue.addMessage(new Message(context.getString(R.string.popIncAllFull), 0));
            return 0;
        }

        // Limit to the available housing
        if (villagePopulation + increaseAmount > totalHousing) {
            // Example: 9 housing, 7 villagers and an allowance of 4 become 2.
            increaseAmount = (int) totalHousing - villagePopulation;
        }

        double amountOfFood = getVillageInventoryResourceAmount(5);
        if (amountOfFood == 0 && totalHousing <= 2) {
            // No food and minimal housing: no growth and no message
            return 0;
        }
        // The needed food uses integer division: (2p + n) / 2 * n. Example with p = 4: n = 3 needs
        // 11/2*3 = 15, n = 2 needs 10/2*2 = 10, n = 1 needs 9/2*1 = 4. The count drops until the
        // stock covers it.
        for (; increaseAmount > 0; increaseAmount--) {
            if (amountOfFood >= (villagePopulation + villagePopulation + increaseAmount) / 2 * increaseAmount) break;
        }
        if (increaseAmount == 0) {
            // Not enough food, log it so the growth waits before trying again
            addEvent(new Event(Event.POPULATION_AMOUNT).setVillagePopulation(villagePopulation));
            MessageQueue.addMessage(new Message(context.getString(R.string.popIncNoFood), 0));
            return 0;
        } else {
            return increaseAmount;
        }
    }

    /**
     * Scans from the newest event and stops at the first event older than sinceTimestamp, even if
     * a match lies farther back. This relies on the log being in time order.
     */
    public Event getLastEventOfAction(int action, long sinceTimestamp) {
        if (eventLog == null) return null;

        for (int ix = eventLog.size() - 1 ; ix >= 0 ; ix--) {
            Event event = eventLog.get(ix);
            if (event.getDeviceTime() < sinceTimestamp) return null;
            if (event.action == action) return event;
        }
        return null;
    }

    public void addEvent(Event event) {
        if (eventLog == null) eventLog = new ArrayList<>();

        /*
         * Merge into the last event if possible
         */
        boolean isMerged = false;
        if (eventLog.size() != 0) {
            // Event.merge decides whether the new event is folded into the last one; a merged
            // event is not appended.
            if (eventLog.get(eventLog.size() - 1).merge(event)) isMerged = true;
        }

        if (isMerged == false) eventLog.add(event);

        eventLogUpdated.postValue(System.currentTimeMillis());
    }

    public ArrayList<Event> getEventLog() {
        return eventLog;
    }

    public LiveData<Long> getEventLogUpdated() {
        return eventLogUpdated;
    }

    /**
     * Hidden events have the same structure as normal events, but they are kept in a separate
     * log that is not shown as the normal event log. They are saved together with the normal events.
     * @param event
     */
    public void addHiddenEvent(Event event) {
        // Unlike addEvent, there is no merge and no LiveData post.
        if (hiddenEventLog == null) hiddenEventLog = new ArrayList<>();

        hiddenEventLog.add(event);
    }

    /**
     * Same backward scan and early stop as getLastEventOfAction, applied to the hidden log.
     */
    public Event getLastHiddenEventOfAction(int action, long sinceTimestamp) {
        if (hiddenEventLog == null) return null;

        for (int ix = hiddenEventLog.size() - 1 ; ix >= 0 ; ix--) {
            Event event = hiddenEventLog.get(ix);
            if (event.getDeviceTime() < sinceTimestamp) return null;
            if (event.action == action) return event;
        }
        return null;
    }

    /**
     * Saves to disk if a game id is set, otherwise does nothing.
     */
    public void saveIfNeeded(Context context) {
        // Brings game time up to date first, so the saved lastUpdate is current. The game id is
        // stored as the current game, and the file name is built from it. The write is
        // asynchronous: a failure is logged and shown as a message, and success does nothing.
        if (gameId == null) return;
        updateToNow(false);
        Preferences.setStringUserPreference(context, "ui", Constants.CURRENT_GAME, gameId, false);
        DiskIO.asyncSaveToFileOnDisk(context, Constants.SAVEGAME_FOLDER, gameId + ".json", this,
        new DiskIO.IODiskResult<World>() {
            @Override
            public void onIODiskFail(World object, Exception ex) {
                Log.e("IO", "Failed saving to disc", ex);
                MessageQueue.addMessage(new Message("FAILED Saving to disc", 0));
            }

            @Override
            public void onIODiskSuccess(List<World> objects) {
            }
        });
    }

    public void cancelNotifications(Context context) {
        // Cancels the alarms registered under this game id.
        AlarmReceiver.cancelUpcomingNotifications(context, getGameId());
    }

    /**
     * Saves time critical events for village in an alarm for future notification
     * @param context
     */
    public void saveNotifications(Context context) {
        // Sorted by device time, earliest first, before being handed to AlarmReceiver together
        // with the village name.
        ArrayList<Event> alarmEvents = calcUpcomingNotifications(context);

        // Sort by earliest event
        Collections.sort(alarmEvents, new Comparator<Event>() {

            @Override
            public int compare(Event lhs, Event rhs) {
                if (lhs.getDeviceTime() > rhs.getDeviceTime()) return 1;
                if (lhs.getDeviceTime() == rhs.getDeviceTime()) return 0;
                return -1;
            }
        });

        // Set alarm
        AlarmReceiver.setAndTriggerComingEvents(context, getGameId(), new EventArr(getName(), alarmEvents));
    }

    /**
     * Calculates the upcoming events the user may want to be notified about, for example idle
     * buildings, famine, population growth, finished trades and a full village storage.
     * Each kind is only included if enabled in the user preferences.
     * @param context
     * @return
     */
    ArrayList<Event> calcUpcomingNotifications(Context context) {
        // Each notification kind has its own user preference, and each defaults to enabled.
        boolean sendPopulationEvents = Preferences.getBooleanUserPreference(context, "ui", "pop", true);
        boolean sendFamine = Preferences.getBooleanUserPreference(context, "ui", "famine", true);
        boolean sendBuildingsIdleInside = Preferences.getBooleanUserPreference(context, "ui", "building_idle", true);
        boolean sendBuildingsIdleOutside = Preferences.getBooleanUserPreference(context, "ui", "building_idle_outside", true);
        boolean sendTradeDone = Preferences.getBooleanUserPreference(context, "ui", "trade_done", true);
        boolean sendInventoryAlmostFull = Preferences.getBooleanUserPreference(context, "ui", "vinv_full_almost", true);
        boolean sendInventoryFull = Preferences.getBooleanUserPreference(context, "ui", "vinv_full", true);
        ArrayList<Event> results = new ArrayList<>();
        // Per-day changes that already include the villagers' food consumption; the food, famine
        // and storage estimates below project from it.
        SparseArray<Double> invChangePerDay = this.getExpectedVillageInventoryChanges();
        long now = System.currentTimeMillis();

        /*
         * Notify one minute after the first busy building becomes idle
         */
        if (sendBuildingsIdleInside || sendBuildingsIdleOutside) {
            // Finds the earliest occupiedUntil time still in the future among the buildings that
            // pass the inside/outside filters, and notifies one minute after it.
            long minTimeStamp = Long.MAX_VALUE;
            if (buildingsCache != null) for (Building b : buildingsCache) {
                if (sendBuildingsIdleInside == false && b.getTile().isVillage()) continue;
                if (sendBuildingsIdleOutside == false && b.getTile().isVillage() == false) continue;

                long idleTime = b.getTile().occupiedUntil;
                if (idleTime > now) {
                    if (idleTime < minTimeStamp) minTimeStamp = idleTime;
                }
            }
            if (minTimeStamp < Long.MAX_VALUE) {
                results.add(new Event(Event.NON_OCCUPIED_BUILDINGS, minTimeStamp + 60 * 1000));
            }
        }


        // Amount of food in the village
        Resource vfood = villageInventory == null ? null :
                villageInventory.stream().filter(x -> x.type == 5).findFirst().orElse(null);
        double vfoodAmount = vfood == null ? 0 : vfood.amount;

        /*
         * If there is a net loss of food then find out by how much. If food negative change per day = 1,
         * food per hour = 1/24.
         */
        if ((sendFamine || sendPopulationEvents) && vfoodAmount > 0) {
            Double foodChangePerDay = invChangePerDay.get(5);
            if (foodChangePerDay == null) foodChangePerDay = (double)0;

            if (sendFamine) if (foodChangePerDay != null && foodChangePerDay < 0) {
                // Example: 12 food at -24 per day lasts half a day, so the notice comes 12 h and 1
                // min from now.
                long estimatedTimeNoFoodInMS = (long)(vfoodAmount * 24 * 60 * 60 * 1000 / -foodChangePerDay);
                long noFoodTimestamp = now + estimatedTimeNoFoodInMS;
                results.add(new Event(Event.POPULATION_FAMINE, noFoodTimestamp + 60 * 1000));
            }

            if (sendPopulationEvents) {
                double housing = getVillageTotalHousing();
                // The window here is 1 h / growRate, and a join time is projected only from a
                // POPULATION_AMOUNT event inside that window.
                long foodTime = (long) (1000d * 60 * 60 * 1 / getGrowRate());
                Event foodConsumption = getLastEventOfAction(Event.POPULATION_AMOUNT, now - foodTime);

                if (housing >= villagePopulation + 1 && foodConsumption != null) {
                    long popTime = foodConsumption.deviceTime + foodTime;
                    // Integer division makes this equal to villagePopulation; for example, 4 gives
                    // 9 / 2 = 4.
                    int resourcesNeeded = (villagePopulation + villagePopulation + 1) / 2;

                    // Notify if the expected food at popTime is enough for one more villager
                    if (vfoodAmount + foodChangePerDay * (popTime - now) / (24 * 60 * 60 * 1000) > resourcesNeeded) {
                        results.add(new Event(Event.POPULATION_WANT_TO_JOIN, popTime + 60 * 1000));
                    }
                }
            }
        }

        // Check if any trade item is done
        if (sendTradeDone) {
            // Earliest done time among trades that still have accepts, plus one minute.
            ArrayList<TradeOffer> trades = getPendingTrades();
            long minTimestamp = Long.MAX_VALUE;
            if (trades != null) for (TradeOffer trade : trades) {
                if (trade.hasAnyAccept() == false) continue;
                Long doneTime = trade.getFirstDoneTime();
                if (doneTime != null && doneTime < minTimestamp) minTimestamp = doneTime;
            }
            if (minTimestamp < Long.MAX_VALUE) {
                results.add(new Event(Event.TRADE_ACCEPT_DONE, minTimestamp + 60 * 1000));
            }
        }

        /*
         * Time until the in building storage reaches 90% and 100%
         */
        if (sendInventoryAlmostFull || sendInventoryFull) {
            // Storage notices run only while the stored in-building weight grows per day. A
            // shrinking or flat store yields none.
            double invChangeInBuildingStorage = Resource.getInBuildingStorageChange(invChangePerDay);

            if (invChangeInBuildingStorage > 0) {
                double totalStorageSpace = getTotalInBuildingStorageSpace();
                double inventoryWeight = Resource.getInBuildingStorage(villageInventory);
                double ratio = inventoryWeight / totalStorageSpace;

                if (ratio < 0.9) {
                    // This is how many weight units to 90%
                    double diffx = totalStorageSpace * 0.9 - inventoryWeight;
                    // Diff per day is in amount / day
                    double diffd = invChangeInBuildingStorage;
                    // diffx * days / diffd
                    long notificationTimestamp = now + (long) (diffx  * 24 * 60 * 60 * 1000 / diffd);

                    results.add(new Event(Event.VILLAGE_INV_ALMOST_FULL, notificationTimestamp + 60 * 1000));
                }
                // Checked on its own, so at a ratio between 0.9 and 1 only the full notice is
                // scheduled.
                if (ratio < 1) {
                    // This is how many weight units to 100%
                    double diffx = totalStorageSpace - inventoryWeight;
                    // Diff per day is in amount / day
                    double diffd = invChangeInBuildingStorage;
                    // diffx * days / diffd
                    long notificationTimestamp = now + (long) (diffx  * 24 * 60 * 60 * 1000 / diffd);

                    results.add(new Event(Event.VILLAGE_INV_FULL, notificationTimestamp + 60 * 1000));
                }
            }
        }

        return results;
    }

    public void removeBuilding(Building building) {
        // Clears the building from both the cache and its tile so that the two stay consistent.
        // Bonuses are not recomputed here; calcBonusProduction does that.
        this.buildingsCache.remove(building);
        building.getTile().building = null;
    }

    public ArrayList<TradeOffer> getPendingTrades() {
        return pendingTrades;
    }

    public LiveData<Long> getPendingTradesUpdated() {
        return pendingTradesUpdated;
    }

    public void addPendingTrade(TradeOffer offer) {
        if (pendingTrades == null) pendingTrades = new ArrayList<>();

        // Adding a trade that the list already contains (by equals) changes nothing, but observers
        // are still notified.
        if (pendingTrades.contains(offer) == false) pendingTrades.add(offer);
        pendingTradesUpdated.postValue(System.currentTimeMillis());
    }

    public ArrayList<TradeOffer> getOpenTradeOffers() {
        return openTradeOffers;
    }

    public void addOpenTradeOffer(TradeOffer offer) {
        if (openTradeOffers == null) openTradeOffers = new ArrayList<>();
        // Appends without a duplicate check and without posting LiveData.
        openTradeOffers.add(offer);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Returns system time (ms) when village was last updated.
     * @return
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Unlike the other building loops, this one needs buildingsCache to be non-null.
     */
    public int countBuildingsOutsideVillage() {
        int count = 0;

        for (Building building : buildingsCache) {
            if (building.getTile().isVillage() == false) count++;
        }

        return count;
    }

    /**
     * Key: Specialization, count of workers. -1 = Working elsewhere (trading outside village), 0 = idle inside village
     * @return
     */
    public SparseIntArray getWorkerOccupations() {
        SparseIntArray workers = new SparseIntArray();
        int villagers = getVillagePopulation();

        if (buildingsCache != null) for (Building building : buildingsCache) {
            if (building == null || building.getWorkers() <= 0) continue;

            workers.put(building.getSpecialization(),
                    workers.get(building.getSpecialization(), 0) + building.getWorkers());
            villagers -= building.getWorkers();
        }

        int workersOutsideVillage = 0;
        ArrayList<TradeOffer> trades = getPendingTrades();
        if (trades != null) for (TradeOffer trade : trades) {
            workersOutsideVillage += trade.getAcceptedCount();
        }
        if (workersOutsideVillage > 0) {
            villagers -= workersOutsideVillage;
            workers.put(WORKER_TRADING, workersOutsideVillage);
        }

        workers.put(WORKER_IDLE, villagers);

        return workers;
    }

    /**
     * Returns a summary list of the expected changes to village inventory during a day. If the return
     * value for an item is positive, it means it is growing during a day.
     * @return
     */
    public SparseArray<Double> getExpectedVillageInventoryChanges() {
        // Only buildings with workers contribute. Each adds its daily resource changes into the
        // same summary through BuildingSpecialization.
        SparseArray<Double> summary = new SparseArray<>();
        if (buildingsCache != null) {
            for (Building building : buildingsCache) {
                if (building.getWorkers() > 0) {
                    BuildingSpecialization.applyChangesToSummary(summary, building, building.specialization, building.workers);
                }
            }
        }

        // Consume food for the villagers
        Double foodIncrease = summary.get(5, (double)0);
        // Subtracts 24 food per villager per day, the same rate updateTo uses per hour. Example: 3
        // villagers and no food production give -72.
        summary.put(5, foodIncrease - getVillagePopulation() * 24);

        return summary;
    }

    public boolean hasBuildingsWithoutSpecialization() {
        // True when some building with size at least 1 has neither a current nor a wanted
        // specialization.
        return buildingsCache
                .stream()
                .anyMatch(x -> x.size >= 1
                        && x.specialization == 0
                        && x.wantedSpecialization == 0);
    }

    public void addVillagers(int amount) {
        villagePopulation += amount;
        // Logs a POPULATION_AMOUNT event, which restarts the growth window used by
        // mayIncreasePopulationAmount.
        addEvent(new Event(Event.POPULATION_AMOUNT).setVillagePopulation(getVillagePopulation()));
    }

    /**
     * True only when this world has a center, the user's position is known, and the tile under the
     * user is a village tile. The tile lookup goes through the world held by Db. The final test is
     * that the location singleton gives no warning for the tile center within halfTileMaxWidth.
     */
    public boolean isVillageInRange() {
        LatLng villageLatLng = center.getValue();
        if (villageLatLng == null) return false;

        LatLng userLatLng = PVLocationSingleton.getInstance().getUserLatLng();
        if (userLatLng == null) return false;

        World world = Db.getInstance().getWorld();
        HexTile userLocHexTile = world.getSeenTile(userLatLng);
        if (userLocHexTile == null) return false;
        if (userLocHexTile.isVillage() == false) return false;

        return PVLocationSingleton.getInstance().getInRangeWarning(userLocHexTile.getTileCenter(world.getCenter().getValue()), HexTile.halfTileMaxWidth) == null;
    }

    public boolean isPopEnoughForSizeIncrease() {
        return villagePopulation >= getNextSizeIncreaseThreshold();
    }

    public int getNextSizeIncreaseThreshold() {
        // Equals 2a + max(0, a - 4) + max(0, a - 12) for allowed size a. Examples: a = 1 gives 2,
        // a = 6 gives 14, a = 15 gives 44.
        return villageSizeAllowed * 2 +
                (villageSizeAllowed <= 4 ? 0 : villageSizeAllowed - 4) +
                (villageSizeAllowed <= 12 ? 0 : villageSizeAllowed - 12);
    }

    public void increaseSize() {
        // Only the allowance grows. The logged size is the current tile count, and
        // mayExpandVillage compares the two.
        villageSizeAllowed += 1;
        addEvent(new Event(Event.VILLAGE_GROWTH).setVillageSize(villageSize));
    }

    public boolean mayExpandVillage() {
        return villageSize < villageSizeAllowed;
    }

    /**
     * Spreads distances outward from tile (0,0). Afterwards, any non-village tile still at 0
     * (never reached) is set to Integer.MAX_VALUE. Needs seenTiles to be non-null.
     */
    public void calcVillageDistance() {
        calcVillageDistance(new XY(0, 0));

        // Tiles not reached get the max distance
        for (HexTile hexTile : seenTiles.values()) {
            if (hexTile.isVillage() == false &&
                    hexTile.villageDistance == 0) hexTile.villageDistance = Integer.MAX_VALUE;
        }
    }

    /**
     * A breadth-first spread: village tiles are at distance 0, and each step outward adds 1.
     * Example: with a village at (0,0), (2,0) becomes 1 and (4,0) becomes 2. For a non-village
     * tile, 0 means unknown, and Integer.MAX_VALUE marks a tile reached only through unknown
     * ground. A neighbour is rewritten only when its distance is unknown or larger, which ends the
     * loop once nothing improves. The checked list stops village and MAX tiles from being queued
     * again; ArrayList.contains makes this cost grow with the square of the tile count.
     */
    public void calcVillageDistance(XY hexXY) {
        ArrayList<HexTile> toLookFor = new ArrayList<>();
        ArrayList<HexTile> checked = new ArrayList<>();

        HexTile tile = getSeenTile(hexXY);

        toLookFor.add(tile);
        checked.add(tile);
        while (toLookFor.isEmpty() == false) {
            tile = toLookFor.remove(0);

            if (tile == null) {
                continue;
            }

            // A non-village tile with no known distance is marked unreachable before it spreads.
            if (tile.isVillage() == false &&
                    tile.villageDistance == 0) tile.villageDistance = Integer.MAX_VALUE;
            if (tile.isVillage()) tile.villageDistance = 0;

            int distToAxesAllowedTile;
            if (tile.isVillage())
                distToAxesAllowedTile = 1;
            else
                distToAxesAllowedTile = tile.villageDistance + 1;

            // Tiles without a known distance spread the max distance
            if (tile.villageDistance == Integer.MAX_VALUE) {
                if (checked.contains(tile) == false) checked.add(tile);
                distToAxesAllowedTile = Integer.MAX_VALUE;
            }

            XY[] coords = tile.getTileCoordsSelfAndAround();
            // Index 0 is skipped because it holds the tile's own coordinate.
            for (int ix = 1; ix < coords.length; ix++) {
                HexTile newTile = getSeenTile(coords[ix]);
                if (newTile == null) continue;
                if (distToAxesAllowedTile == Integer.MAX_VALUE && checked.contains(newTile)) continue; // Don't add tiles set to MAX value

                if (newTile.isVillage()) {
                    if (checked.contains(newTile) == false) {
                        checked.add(newTile);
                        toLookFor.add(newTile);
                    }
                    continue;
                }

                // Already has an equal or shorter distance
                if (newTile.villageDistance != 0 &&
                        newTile.villageDistance <= distToAxesAllowedTile) {
                    // A neighbour that already has a distance is requeued while MAX is spreading,
                    // unless the check above has already marked it.
                    if (distToAxesAllowedTile == Integer.MAX_VALUE) toLookFor.add(newTile);
                    continue;
                }

                newTile.villageDistance = distToAxesAllowedTile;
                if (distToAxesAllowedTile == Integer.MAX_VALUE) checked.add(newTile);
                toLookFor.add(newTile);
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLastSentToServer() {
        return lastSentToServer;
    }

    public void setLastSentToServer(long lastSentToServer) {
        this.lastSentToServer = lastSentToServer;
    }

    /**
     * Returns an idle trade ship or null if none exists
     * @param context
     * @param tradeShipSize
     * @return
     */
    public Building getIdleTradeShip(Context context, int tradeShipSize) {
        // Returns the first specialization-15 building that is at least the requested size and
        // whose tile gives no occupied warning, or null.
        if (buildingsCache != null) {
            for (Building b : buildingsCache) {
                if (b.getSpecialization() == 15 &&
                        b.size >= tradeShipSize) {
                    CharSequence warningMsg = b.getTile().getOccupiedWarning(context);
                    if(warningMsg != null) continue;

                    return b;
                }
            }
        }

        return null;
    }

    public void setCenterArea(XY xy) {
        this.centerArea = xy;
        // Changes only the offset. The stored center is not moved until the next setCenter call.
        centerAreaUpdated.postValue(System.currentTimeMillis());
    }

    public XY getCenterArea() {
        return this.centerArea;
    }

    public LiveData<Long> getCenterAreaUpdated() {
        return centerAreaUpdated;
    }

    public void clearAreaResourceCaches() {
        if(seenTiles != null) for (HexTile tile : seenTiles.values()) {
            // Only drops each tile's cached resources. Nothing is recomputed here.
            tile.resourcesCache = null;
        }
    }

    public void clearAllBuildingImageCaches() {
        if (buildingsCache != null) for (Building building : buildingsCache) {
            building.clearImageCache();
        }
    }

    /**
     * Recalculates the performance bonus of all buildings from the bonuses of other buildings
     */
    public void calcBonusProduction() {
        // Two passes: every bonus is reset first, then each building adds its bonus to its
        // neighbours. A single combined pass would let a later reset wipe bonuses added earlier.
        if (buildingsCache == null) return;

        for (Building b : buildingsCache) {
            b.performanceBonusCache = 0;
        }
        for (Building b : buildingsCache) {
            BuildingSpecialization.BuildingBonus bonus = b.getBonusOnOther();
            applyBonus(b, bonus);
        }
    }

    /**
     * Applies a building's bonus to nearby buildings of the target specializations.
     * The radius is the number of workers in the source building.
     */
    void applyBonus(Building source, BuildingSpecialization.BuildingBonus bonus) {
        // The radius is the source building's worker count, so a building without workers gives no
        // bonus. The amount is the bonus effect scaled by the source's performance factor.
        if (bonus == null) return;

        XY center = source.getTile().hexCoord;
        int radius = source.getWorkers();
        if (radius == 0) return;
        double bonusPerc = bonus.effect * source.perfFactor();

        /*
         * Get the surroundings of the main building
         */
        for (int y = -radius; y <= radius; y++) {
            // Check x for length
            for (int x = -radius * 2 + (y >= 0 ? y : -y); x <= radius * 2 - (y >= 0 ? y : -y); x += 2) {
                HexTile tile = getSeenTile(center.x + x, center.y + y);
                if (tile == null) continue;

                Building nearBuilding = tile.getBuilding();
                if (nearBuilding == null) continue;
                if (nearBuilding.specialization == 0) continue;

                // A building gains the bonus once, even when its specialization matches several
                // targets, and buildings with specialization 0 never gain it.
                for (int targetSpec : bonus.targetSpec) {
                    if (nearBuilding.specialization == targetSpec) {
                        nearBuilding.performanceBonusCache += bonusPerc;
                        break;
                    }
                }
            }
        }
    }

}
