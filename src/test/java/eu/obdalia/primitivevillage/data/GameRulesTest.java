/*
 * Runs the economy under Robolectric, with no screens, through helpers that chain. world resets
 * the static Db.world, joins the given tiles to the village and raises its size to reach a tech
 * level. build and specialize pay every step through pay, which stocks the village if it is short
 * and asserts the exact deduction. pass backdates lastUpdate and runs the update loop. count
 * tallies logged events by action code. Every test starts from world(...), so no state carries
 * over through Db.world.
 */
package eu.obdalia.primitivevillage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The economy's rules through Building and World as the tile screen and the update loop call them:
 * build, expand and specialize paying each step, workers, and World.updateToNow.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    static final long HOUR = 3600000L;
    final Context ctx = RuntimeEnvironment.getApplication();

    /** A new world as "found village" makes it, these tiles joined to the village, at this tech level. */
    World world(int tech, int... villageXY) {
        // Replacing the static world before genWorld gives each test a fresh world; the previous
        // test's world is dropped.
        Db.world = new World();
        World w = Db.getInstance().getWorld();
        w.genWorld(ctx);
        // Coordinates come in x, y pairs: world(2, 2, 0) joins tile (2,0) at tech 2. An odd count
        // would fail on the last n + 1.
        for (int n = 0; n < villageXY.length; n += 2) {
            HexTile t = w.getSeenTile(villageXY[n], villageXY[n + 1]);
            t.setVillage(true);
            t.resetResourceCache();
        }
        w.updateVillageSize();
        w.calcVillageDistance();
        // For example, tech 2 raises the size to at least 12, while tech 0 keeps the computed
        // size.
        w.villageSize = Math.max(w.villageSize, tech * 6); // the tech level is the village size / 6
        return w;
    }

    /** Pays one step as HexTileFragment does, first stocking the village if short; the stock drops by the cost. */
    static void pay(World w, Resource cost) {
        assertNotNull("a cost for every step", cost);
        // Stocks only the cost's type and exact amount, and only when neither inventory can cover
        // it. The next check then requires the whole payment to come from the village stock.
        if (!w.hasInUserOrVillageInventory(cost)) w.addToVillageInventory(cost.getType(), cost.getAmount());
        double before = w.getVillageInventoryResourceAmount(cost.getType());
        assertTrue(w.removeFromUserOrVillageInventory(cost));
        assertEquals(before - cost.getAmount(), w.getVillageInventoryResourceAmount(cost.getType()), 1e-9);
    }

    /** Builds an offered building type on the tile and expands it to size, paying each step. */
    Building build(World w, HexTile t, int type, int size) {
        // Fails at once if the tile does not offer this type.
        assertTrue(t.getPossibleBuildingTypes(w).stream().anyMatch(bt -> bt.type == type));
        Building b = new Building(type);
        b.setTile(t);
        t.setBuilding(b);
        // Registers the building with the world as well as the tile.
        w.buildingsCache.add(b);
        // getSize is read again after every expand, so one size may take several paid expand
        // calls.
        while (b.getSize() < size) {
            pay(w, b.getExpandCost());
            b.expand();
        }
        return b;
    }

    Building build(World w, int x, int y, int type, int size) {
        return build(w, w.getSeenTile(x, y), type, size);
    }

    /** Chooses an offered specialization and pays it step by step until it is in place. */
    Building specialize(World w, Building b, int spec) {
        // Blocked offers are skipped. If the spec is offered only blocked, nothing is wanted and
        // the next assertion fails.
        for (BuildingSpecialization s : b.getPossibleSpecializations(ctx))
            if (s.specialization == spec && s.getBlockingWarning() == null) b.setWantedSpecialization(s);
        assertEquals("offered " + spec, spec, b.getWantedSpecialization());
        // Pays before each attempt and stops once specialize returns true, so even a one-step
        // specialization pays once.
        do pay(w, b.getSpecializeCost()); while (!b.specialize());
        assertEquals(spec, b.getSpecialization());
        return b;
    }

    /** Lets ms pass since the last update and runs the update loop. */
    static void pass(World w, long ms) {
        // The loop must report work done; a backdate too short for it fails here.
        w.lastUpdate = System.currentTimeMillis() - ms;
        assertTrue(w.updateToNow(true));
    }

    static int count(World w, int action) {
        // A world with no event log counts 0.
        return w.getEventLog() == null ? 0 : (int) w.getEventLog().stream().filter(e -> e.action == action).count();
    }

    @Test
    public void workersProduceByDailyRatesUntilAnInputRunsOut() {
        World w = world(2, 2, 0);
        // Specialization 7 makes farmers, 9 makes ropers.
        Building field = specialize(w, build(w, 0, 0, BuildingType.FIELD, 1), 7);
        Building ropers = specialize(w, build(w, 2, 0, BuildingType.WOODEN, 1), 9);
        w.addVillagers(2);
        field.addWorker();
        ropers.addWorker();
        w.addToVillageInventory(Resource.FOOD, 10);
        // Run right after setup, the loop does nothing.
        assertFalse("nothing within a minute", w.updateToNow(false));

        // An hour without flax: farmers make 30 food and 6 crop a day, two villagers eat one food an hour each
        pass(w, HOUR);
        // 12 is the 10 added plus 2 the village already holds (the famine test trashes those 2),
        // so 12 + 1.25 − 2 = 11.25.
        assertEquals(12 + 30 / 24.0 - 2, w.getVillageInventoryResourceAmount(Resource.FOOD), 1e-3);
        assertEquals(6 / 24.0, w.getVillageInventoryResourceAmount(Resource.CROP), 1e-3);
        assertEquals(0, w.getVillageInventoryResourceAmount(Resource.ROPE), 1e-9);

        // 4 flax into 4 rope a day: 1/6 an hour, so 0.25 flax lasts an hour and a half
        w.addToVillageInventory(Resource.FLAX, 0.25);
        pass(w, HOUR);
        assertEquals(1 / 6.0, w.getVillageInventoryResourceAmount(Resource.ROPE), 1e-3);
        // After an hour 1/6 of the 0.25 flax became rope, leaving 0.25 − 1/6 = 1/12.
        assertEquals(1 / 12.0, w.getVillageInventoryResourceAmount(Resource.FLAX), 1e-3);
        pass(w, 2 * HOUR);
        assertEquals(0, w.getVillageInventoryResourceAmount(Resource.FLAX), 1e-9);
        // The last 1/12 lasts another half hour, so all 0.25 flax ends as 0.25 rope and no more.
        assertEquals(0.25, w.getVillageInventoryResourceAmount(Resource.ROPE), 1e-6);
        // Four hours in all: 12 + 4 × (1.25 − 2) = 9 food, and 4 × 0.25 = 1 crop.
        assertEquals(12 + 4 * (30 / 24.0 - 2), w.getVillageInventoryResourceAmount(Resource.FOOD), 1e-3);
        assertEquals(4 * 6 / 24.0, w.getVillageInventoryResourceAmount(Resource.CROP), 1e-3);
    }

    @Test
    public void homesLetThePopulationGrowAndMidwivesAndTempleSpeedItUp() {
        World w = world(8, 2, 0, -2, 0, 1, 1);
        Building house = build(w, 0, 0, BuildingType.WOODEN, 3);
        w.addVillagers(2);
        // The last event is the growth from addVillagers; moving it five hours back sets the time
        // since the last growth.
        Event grown = w.getEventLog().get(w.getEventLog().size() - 1);
        grown.deviceTime -= 5 * HOUR; // five hours since the last growth
        w.addToVillageInventory(Resource.FOOD, 100);
        // The house has no homes specialization yet, so there is no housing to grow into.
        assertEquals("no housing", 0, w.mayIncreasePopulationAmount(ctx));

        specialize(w, house, 1); // homes of size 3 house 8
        assertEquals(8, w.getVillageTotalHousing(), 1e-9);
        // Five hours at one an hour gives 5, within the 8 − 2 = 6 free places.
        assertEquals("one an hour", 5, w.mayIncreasePopulationAmount(ctx));

        Building midwives = specialize(w, build(w, 2, 0, BuildingType.WOODEN, 1), 17);
        // An unstaffed midwives house leaves the rate unchanged.
        assertEquals("only with workers", 5, w.mayIncreasePopulationAmount(ctx));
        midwives.addWorker();
        assertEquals(1.2, w.getGrowRate(), 1e-9);
        // 5 hours × 1.2 = 6.
        assertEquals(6, w.mayIncreasePopulationAmount(ctx));

        specialize(w, build(w, -2, 0, BuildingType.WOODEN, 1), 18).addWorker();
        // Midwives and temple multiply: 1.2 × 1.2 = 1.44. The free places are 8 housing − 2
        // villagers = 6.
        assertEquals(1.44, w.getGrowRate(), 1e-9);
        assertEquals("7, but housing holds 8", 6, w.mayIncreasePopulationAmount(ctx));

        // A last growth days ago counts as eight hours: 8 at 1.44 an hour, with housing for 16
        specialize(w, build(w, 1, 1, BuildingType.WOODEN, 3), 1);
        grown.deviceTime -= 72 * HOUR;
        assertEquals(8, w.mayIncreasePopulationAmount(ctx));
    }

    @Test
    public void aBusyBuildingsMapImageIsRedrawnWhenTheWorkEnds() throws Exception {
        Building b = build(world(1), 0, 0, BuildingType.WOODEN, 1);
        // The tile stays busy for 300 ms; getBitmapDescriptor then fills the image cache while it
        // is busy.
        b.getTile().setOccupiedForMS(300);
        b.getBitmapDescriptor(ctx);
        assertFalse("kept while busy", b.clearImageCacheIfExpired());
        // 400 ms outlasts the 300 ms, so the busy image counts as expired.
        Thread.sleep(400);
        assertTrue("redrawn idle", b.clearImageCacheIfExpired());
    }

    @Test
    public void bonusBuildingsRaiseTheirTargetsNearby() {
        World w = world(11, 2, 0, -2, 0);
        Building field = specialize(w, build(w, 0, 0, BuildingType.FIELD, 1), 7);
        field.addWorker();
        Building hive = specialize(w, build(w, 2, 0, BuildingType.HIVE, 1), 21);
        // The hive has no worker yet, so the field gets no bonus.
        assertEquals("no workers, no reach", 0, field.getPerformanceBonus());

        hive.addWorker();
        // Each worker change here is followed by calcBonusProduction before any bonus is read.
        w.calcBonusProduction(); // as HexTileFragment.workerAdd
        assertEquals(10, field.getPerformanceBonus());
        // 30 food per worker a day plus 10% gives 33.
        assertEquals(33, field.getProductionPerWorker(Resource.FOOD), 1e-9);
        assertEquals(0, hive.getPerformanceBonus());

        // The school adds up with the bees; one worker reaches one tile, so not the hive two tiles off
        specialize(w, build(w, -2, 0, BuildingType.WOODEN, 1), 22).addWorker();
        w.calcBonusProduction();
        // The hive's 10 and the school's 10 add up to 20 on the field between them.
        assertEquals(20, field.getPerformanceBonus());
        assertEquals(0, hive.getPerformanceBonus());

        hive.removeWorker();
        w.calcBonusProduction();
        // Without its worker the hive stops giving its bonus, leaving the school's 10.
        assertEquals(10, field.getPerformanceBonus());
    }

    @Test
    public void oneMidwivesTempleSchoolAndGuildPerVillage() {
        World w = world(11, 2, 0);
        Building a = build(w, 0, 0, BuildingType.WOODEN, 1);
        Building b = build(w, 2, 0, BuildingType.WOODEN, 1);
        // Only a wanted 17, not one in place, is enough to block 17 on the other building, and
        // only 17.
        a.setWantedSpecialization(new BuildingSpecialization(17)); // wanting counts too
        for (BuildingSpecialization s : b.getPossibleSpecializations(ctx))
            assertEquals("blocked " + s.specialization, s.specialization == 17, s.getBlockingWarning() != null);

        a.removeSpecialization();
        // Once a gives up 17 and takes 23, b's offer of 17 is free again and only 23 is blocked.
        specialize(w, a, 23);
        for (BuildingSpecialization s : b.getPossibleSpecializations(ctx))
            assertEquals("blocked " + s.specialization, s.specialization == 23, s.getBlockingWarning() != null);
    }

    @Test
    public void everyOfferedSpecializationAndSizeIsChargedStepByStep() {
        // Tech 11 with no village tiles.
        World w = world(11);
        for (int y = -22; y <= 22; y++) // a walk of about a kilometre shows water and iron rock
            for (int x = -44; x <= 44; x++)
                if ((x + y) % 2 == 0) w.seeTile(ctx, x, y, false);
        w.calcVillageDistance();
        Set<Integer> charged = new TreeSet<>();
        // Iterating a copy keeps the loop valid even if building and removing change the map.
        for (HexTile t : new ArrayList<>(w.seenTiles.values()))
            for (BuildingType bt : t.getPossibleBuildingTypes(w))
                for (int size = 1; BuildingType.getExpandCostArr(bt.type, size - 1) != null; size++) {
                    Building b = build(w, t, bt.type, size);
                    for (BuildingSpecialization s : b.getPossibleSpecializations(ctx)) {
                        // The key spec × 10 + size (17 at size 2 gives 172) charges each pair
                        // once. It stays unique only while sizes are below 10.
                        if (charged.add(s.specialization * 10 + size)) {
                            specialize(w, b, s.specialization);
                            b.removeSpecialization();
                        }
                    }
                    // Removing it leaves the tile empty for the next type or size.
                    w.removeBuilding(b);
                }
        Set<Integer> specs = new TreeSet<>();
        charged.forEach(n -> specs.add(n / 10));
        // Dividing by 10 gives back the specialization ids; 13 is the one absent from the expected
        // list.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23]", specs.toString());
    }

    @Test
    public void famineTakesOneVillagerAnHourFirstFromWorkersNotMakingFood() {
        World w = world(2, 2, 0);
        Building field = specialize(w, build(w, 0, 0, BuildingType.FIELD, 1), 7);
        Building ropers = specialize(w, build(w, 2, 0, BuildingType.WOODEN, 1), 9);
        w.addVillagers(2);
        field.addWorker();
        ropers.addWorker();
        // Trashing the 2 starting food leaves the village none, so only the field feeds anyone.
        w.trashFromVillageInventory(new Resource(Resource.FOOD, 2));

        pass(w, HOUR); // the farmers' 1.25 food do not feed two
        assertEquals(1, w.getVillagePopulation());
        assertEquals(1, field.getWorkers());
        // The villager lost is the rope maker; the farmer keeps working.
        assertEquals(0, ropers.getWorkers());
        Event famine = w.getLastEventOfAction(2, 0);
        assertEquals(1, famine.getVillagePopulation());
        // The famine event records the tile of the building that lost its worker.
        assertEquals(ropers.getTile().getHexCoord(), famine.getTileCoord());
        assertEquals(0, w.getVillageInventoryResourceAmount(Resource.FOOD), 1e-9);

        w.addVillagers(1);
        ropers.addWorker();
        pass(w, HOUR / 6); // hungry again, but within the hour
        assertEquals(2, w.getVillagePopulation());
        assertEquals(1, ropers.getWorkers());
        // Ten minutes later the village is still short, but within the hour nobody else is lost,
        // so the log holds one action-2 event.
        assertEquals(1, count(w, 2));
    }

    @Test
    public void storageOverflowDropsGoodsBeyondTheStores() {
        World w = world(1);
        // Specialization 3 adds the storage counted below.
        Building store = specialize(w, build(w, 0, 0, BuildingType.WOODEN, 1), 3);
        w.addToVillageInventory(Resource.FOOD, 128);
        w.addToVillageInventory(Resource.GOLD, 500); // takes 5 units and is never dropped
        assertEquals(140, w.getTotalInBuildingStorageSpace(), 1e-9);
        pass(w, 60000);
        // 128 plus the 2 starting food gives 130; with the gold's 5 units that is 135 of 140, so
        // nothing is dropped.
        assertEquals(130, w.getVillageInventoryResourceAmount(Resource.FOOD), 1e-9);
        assertEquals(0, count(w, 24));

        store.removeSpecialization();
        pass(w, 60000);
        double food = w.getVillageInventoryResourceAmount(Resource.FOOD);
        // Without the store, food is cut until it and the gold's 5 units fit in 100.
        assertTrue(food + 5 <= 100 && food > 90);
        assertEquals(500, w.getVillageInventoryResourceAmount(Resource.GOLD), 1e-9);
        double dropped = w.getEventLog().stream().filter(e -> e.action == 24)
                .mapToDouble(e -> e.resource.getType() == Resource.FOOD ? e.resource.getAmount() : 1e9).sum();
        assertEquals(130 - food, dropped, 1e-9);
    }

    static TradeOffer accepted(int id, Resource offer, long... agoMs) throws Exception {
        JSONArray times = new JSONArray();
        // Each time is now minus an amount in milliseconds, so the offer counts as accepted that
        // long ago.
        for (long ago : agoMs) times.put(System.currentTimeMillis() - ago);
        return new TradeOffer(new JSONObject().put("i", id).put("o", offer.toJSON())
                .put("c", new Resource(Resource.WOOD, 5).toJSON()).put("pn", "x").put("tas", times));
    }

    @Test
    public void tradesReturnTheirGoodsWhenTheirTimeHasPassed() throws Exception {
        World w = world(0);
        // Acceptances 3 h, 2 h and 10 min ago: two have had their hour and return 2 × 50 = 100
        // gold, leaving one.
        TradeOffer local = accepted(-1, new Resource(Resource.GOLD, 50), 3 * HOUR, 2 * HOUR, HOUR / 6); // an hour each
        // Accepted 25 h ago, past its day, so its 3 cloth return and it leaves the pending list.
        TradeOffer remote = accepted(7, new Resource(Resource.CLOTH, 3), 25 * HOUR); // a day
        w.addPendingTrade(local);
        w.addPendingTrade(remote);

        pass(w, 60000);
        assertEquals(100, w.getVillageInventoryResourceAmount(Resource.GOLD), 1e-9);
        assertEquals(3, w.getVillageInventoryResourceAmount(Resource.CLOTH), 1e-9);
        assertEquals(1, local.getAcceptedCount());
        assertEquals(1, w.getPendingTrades().size());
        // Three action-14 events: two from the local offer and one from the remote.
        assertEquals(3, count(w, 14));
    }
}
