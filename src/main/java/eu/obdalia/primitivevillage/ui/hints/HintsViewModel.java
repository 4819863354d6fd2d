package eu.obdalia.primitivevillage.ui.hints;

import android.app.Application;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Hint;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;

/**
 * Builds the hint list from the current world. The early checks return at once, so only their
 * hints show until those conditions pass.
 */
public class HintsViewModel extends AndroidViewModel {

    // Variables
    ArrayList<Hint> list = new ArrayList<>();

    // Constructor
    public HintsViewModel(Application a) {
        super(a);
    }

    /**
     * Returns null for null input. Otherwise it returns only buildings on village tiles, in input
     * order, and the result may be empty.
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
        // The same list instance is reused across calls, so it must be emptied before each
        // rebuild.
        list.clear();

        // Center hasn't been found yet
        if (world.getCenter().getValue() == null) {
            list.add(new Hint(1));
            return;
        }

        // No buildings in village
        if(getVillageBuildings(world.buildingsCache) == null || getVillageBuildings(world.buildingsCache).isEmpty()) {
            list.add(new Hint(16));
            return;
        }

        // Just one building
        if (world.buildingsCache.size() == 1) {

            Building first = world.buildingsCache.get(0);

            // Unbuilt
            if (!first.isBuilt()) {
                if (!world.hasInUserOrVillageInventory(first.getExpandCost())) {
                    list.add(new Hint(11));
                }
                list.add(new Hint(16));
                return;
            }

            // Built, but not specialized
            if (first.getSpecialization() == 0) {
                if(first.getWantedSpecialization() == 0) {
                    list.add(new Hint(4));
                } else if (!world.hasInUserOrVillageInventory(first.getSpecializeCost())) {
                    list.add(new Hint(11));
                }
                list.add(new Hint(16));
                return;
            }

        }

        // Food
        SparseArray<Double> expectedChanges = world.getExpectedVillageInventoryChanges();
        double villageFoodTotal = world.getVillageInventoryResourceAmount(5);
        // Example for resource type 5: with a stock of 10 and an expected change of -6, 12 > 10
        // adds hint 9. Otherwise a stock no larger than the population adds hint 13.
        if(expectedChanges.get(5) < 0 && expectedChanges.get(5) * -2 > villageFoodTotal) {
            list.add(new Hint(9));
        } else if(villageFoodTotal <= world.getVillagePopulation())  {
            list.add(new Hint(13));
        }

        // Expand hint
        if(world.getVillagePopulation() >= world.getVillageTotalHousing() - 1)  {
            list.add(new Hint(10));
        }

        // Seen hint
        if(world.countSeenTiles() < 10 + world.getVillageSize() * 20) {
            list.add(new Hint(6));
        }

        // Build hint
        if(world.getVillagePopulation() > 0 && world.countBuildingsOutsideVillage() < 2 + world.getVillageSize() * world.getVillageSize()) {
            list.add(new Hint(5));
        }

        // Buildings without specialization
        if(world.hasBuildingsWithoutSpecialization() && world.buildingsCache.size() != 1) {
            list.add(new Hint(4));
        }

        // People not working
        if(world.hasIdleWorkers()) {
            list.add(new Hint(8));
        }

        // Inventory
        double invPercent = world.getInventoryWeight() / (world.getMaxCarryWeight() * 0.7);
        if(invPercent >= 1) {
            list.add(new Hint(7));
        } else {
            list.add(new Hint(11));
        }

    }

    /**
     * Rebuilds the list on every call and returns the same instance each time.
     */
    public ArrayList<Hint> getList() {
        updateList();
        return list;
    }

}
