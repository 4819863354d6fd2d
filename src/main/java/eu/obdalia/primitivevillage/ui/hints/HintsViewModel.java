/*
 * Picks which hints to show from the current world state in Db. updateList clears and refills one
 * list. Early stages return after one or two hints: no village center, no village buildings, or a
 * single building that is unbuilt or unspecialized. Later stages check food, housing, exploration,
 * outside buildings, specialization, idle workers and inventory weight, and can add several hints.
 * getList runs the refill and returns the same list instance on every call.
 */
package eu.obdalia.primitivevillage.ui.hints;

import android.app.Application;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Hint;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;

public class HintsViewModel extends AndroidViewModel {

    // Variables
    ArrayList<Hint> list = new ArrayList<>();

    // Constructor
    public HintsViewModel(Application a) {
        super(a);
    }

    /**
     * Keeps only buildings whose tile is in the village. A null input gives null, and an empty
     * input gives an empty list.
     */
    ArrayList<Building> getVillageBuildings(ArrayList<Building> all) {

        if(all == null) return null;

        ArrayList<Building> filtered = new ArrayList<>();
        for(Building b : all) {
            if(b.getTile().isVillage()) filtered.add(b);
        }
        return filtered;
    }

    // Fill the hints table
    private void updateList() {

        World world = Db.getInstance().getWorld();
        list.clear();

        // Center hasn't been found yet
        if (world.getCenter().getValue() == null) {
            list.add(new Hint(Hint.FOUND_VILLAGE));
            return;
        }

        // No buildings in village
        if(getVillageBuildings(world.buildingsCache) == null || getVillageBuildings(world.buildingsCache).isEmpty()) {
            // Both a null and an empty result mean no building stands on a village tile yet.
            list.add(new Hint(Hint.BUILD_FIRST_HOUSE));
            return;
        }

        // Just one building
        if (world.buildingsCache.size() == 1) {

            // This branch tests the size of the whole building cache, not of the village-only
            // subset.
            Building first = world.buildingsCache.get(0);

            // Unbuilt
            if (!first.isBuilt()) {
                if (!world.hasInUserOrVillageInventory(first.getExpandCost())) {
                    list.add(new Hint(Hint.COLLECT_RESOURCES));
                }
                list.add(new Hint(Hint.BUILD_FIRST_HOUSE));
                return;
            }

            // Built, but not specialized
            if (first.getSpecialization() == 0) {
                if(first.getWantedSpecialization() == 0) {
                    list.add(new Hint(Hint.SPECIALIZE));
                } else if (!world.hasInUserOrVillageInventory(first.getSpecializeCost())) {
                    list.add(new Hint(Hint.COLLECT_RESOURCES));
                }
                list.add(new Hint(Hint.BUILD_FIRST_HOUSE));
                return;
            }

        }

        // Food
        SparseArray<Double> expectedChanges = world.getExpectedVillageInventoryChanges();
        double villageFoodTotal = world.getVillageInventoryResourceAmount(Resource.FOOD);
        // The starvation hint wins when the expected food change is negative and twice the loss
        // exceeds the stock. For example, a change of -3 against 5 food gives 6 > 5, so
        // FOOD_NEEDED_TO_NOT_STARVE is added and the growth check is skipped.
        if(expectedChanges.get(Resource.FOOD) < 0 && expectedChanges.get(Resource.FOOD) * -2 > villageFoodTotal) {
            list.add(new Hint(Hint.FOOD_NEEDED_TO_NOT_STARVE));
        } else if(villageFoodTotal <= world.getVillagePopulation())  {
            list.add(new Hint(Hint.FOOD_NEEDED_TO_GROW));
        }

        // Expand hint
        if(world.getVillagePopulation() >= world.getVillageTotalHousing() - 1)  {
            // Fires one place before housing is full: with 5 housing, a population of 4 already
            // adds the hint.
            list.add(new Hint(Hint.HOUSES_NEEDED));
        }

        // Seen hint
        if(world.countSeenTiles() < 10 + world.getVillageSize() * 20) {
            // The exploration target grows with village size. At size 2 the hint stays until 50
            // tiles have been seen.
            list.add(new Hint(Hint.EXPLORE));
        }

        // Build hint
        if(world.getVillagePopulation() > 0 && world.countBuildingsOutsideVillage() < 2 + world.getVillageSize() * world.getVillageSize()) {
            // At village size 3 the hint stays until 11 buildings stand outside the village, and
            // it never shows while the population is 0.
            list.add(new Hint(Hint.BUILD_CAMPS));
        }

        // Buildings without specialization
        if(world.hasBuildingsWithoutSpecialization() && world.buildingsCache.size() != 1) {
            // Skipped when there is exactly one building, because the single-building checks above
            // already deal with specialization.
            list.add(new Hint(Hint.SPECIALIZE));
        }

        // People not working
        if(world.hasIdleWorkers()) {
            list.add(new Hint(Hint.IDLE_VILLAGERS));
        }

        // Inventory
        double invPercent = world.getInventoryWeight() / (world.getMaxCarryWeight() * 0.7);
        if(invPercent >= 1) {
            list.add(new Hint(Hint.INVENTORY_ALMOST_FULL));
        } else {
            list.add(new Hint(Hint.COLLECT_RESOURCES));
        }

    }

    /**
     * Rebuilds on every call, so a caller still holding an earlier result sees its contents
     * replaced.
     */
    public ArrayList<Hint> getList() {
        updateList();
        return list;
    }

}
