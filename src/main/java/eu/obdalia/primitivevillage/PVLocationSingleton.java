package eu.obdalia.primitivevillage;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.location.GenericLocationSingleton;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;

public class PVLocationSingleton extends GenericLocationSingleton {
    public static PVLocationSingleton getInstance() {
        return getInstance(PVLocationSingleton.class);
    }

    @Override
    protected int getUserRange() {
        // Allowed range is one full tile width (twice the half width), truncated to whole meters.
        return (int) (2 * HexTile.halfTileMaxWidth);
    }

    @Override
    protected CharSequence getInRangeWarningDistance(Context context, float curDistance, double reqDistance) {
        // Without a context no resources are available, so the raw unrounded numbers are shown.
        if (context == null) {
            return curDistance + " > " + reqDistance;
        }
        String meter = context.getString(R.string.generalDistanceM);
        // Current distance is rounded up and the required distance down. When current exceeds
        // required, the shown numbers always keep that order, e.g. 119.3 vs 119.1 shows "120m >
        // 119m".
        return String.format(context.getString(R.string.locationGetCloser) + "\n" +
                "%1$.0f" + meter + " > %2$.0f" + meter, Math.ceil(curDistance), Math.floor(reqDistance));
    }

    @Override
    protected CharSequence getInRangeWarningTime(Context context, long seconds) {
        if (context == null) {
            return "wait " + seconds;
        }
        return context.getString(R.string.locationStayInRangeForTime) + "\n" + context.getString(R.string.generalTimeSeconds, seconds);
    }

    @Override
    public CharSequence getInRangeWarning(LatLng location) {
        return super.getInRangeWarning(location);
    }

    public void runAutoActions(Context context) {
        runAutoActions(context, null);
    }

    /**
     * The auto mode actions around the user's position, for the map screen and the auto mode
     * service alike. With a parent fragment, what is picked up is dropped at the village when near.
     */
    public void runAutoActions(Context context, @Nullable Fragment parent) {
        World world = Db.getInstance().getWorld();
        LatLng userPos = getUserLatLng();

        // Automode only for supporters!
        if (!Db.getInstance().isSupporter()) return;

        // Do we have any automode enabled?
        long automodeUntil = Preferences.getLongUserPreference(context,
                "ui", "automode_until", 0L);
        // The preference holds an epoch-ms deadline; the default 0 is always in the past, so
        // automode stays off unless a future time is stored.
        if (automodeUntil <= System.currentTimeMillis()) return;

        boolean autoPick = Preferences.getBooleanUserPreference(context,
                "ui", "auto_pickup", false);
        boolean autoCenter = Preferences.getBooleanUserPreference(context,
                "ui", "auto_recenter", false);
        boolean autoExpand = Preferences.getBooleanUserPreference(context,
                "ui", "auto_expand", false);
        boolean autoImprove = Preferences.getBooleanUserPreference(context,
                "ui", "auto_improve", false);

        // Need coordinates of center of board for various location calculations.
        LatLng centerPos = world.getCenter().getValue();
        if (centerPos == null) return;

        if (autoPick || autoExpand) {
            // Only act on the tiles around the player tile that are within range.
            HexTile tile = world.getSeenTile(userPos);
            if (tile != null) {
                for (XY coord : tile.getTileCoordsSelfAndAround()) {
                    LatLng tp = HexTile.getTileCenter(centerPos, coord);
                    if (getInRangeWarning(tp) != null)
                        continue;

                    HexTile selectedTile = world.getSeenTile(coord);
                    if (selectedTile == null ||
                            selectedTile.getOccupiedWarning(context) != null)
                        continue;

                    Building building = selectedTile.getBuilding();
                    if (building != null) {
                        boolean changed = false;
                        if (autoExpand) {
                            // Try to expand.
                            if (autoExpand(context, world, building))
                                changed = true;
                        }
                        // Improvement is attempted only when no expansion or specialization
                        // happened on this tile in this pass.
                        if (!changed && autoImprove) {
                            // Try to improve.
                            autoImprove(context, world, building);
                        }
                    } else {
                        if (autoPick)
                            autoPick(context, world, selectedTile, parent);
                    }
                }
            }
        }

        if (autoCenter) {
            // Move the village center to the user if the inventory is heavy.
            double weight = Resource.getWeight(world.getInventory());
            // Recentering happens only once the inventory weight reaches 80.0.
            if (weight >= 80.0)
                world.setCenter(context, userPos);
        }
    }

    /**
     * Check if anything can be picked up at this tile.
     */
    private boolean autoPick(Context context, World world, HexTile tile, Fragment parent) {
        for (Resource resource : tile.getPossibleResourceProd()) {
            Resource[] collectedResources = Resource.natureResourceToCollectedForm(
                    resource.getType());
            if (collectedResources != null &&
                    world.hasInventorySpaceFor(collectedResources)) {
                world.addToInventory(collectedResources);
                tile.setOccupiedForMS(resource.getCollectTime());
                Db.getInstance().setUpdated();
                if (parent != null) world.autoDropAtVillageIfNear(parent);
                // At most one resource is collected per tile per call; the first one that fits the
                // inventory wins.
                return true;
            }
        }
        return false;
    }



    /**
     * Check if anything can be expanded or specialized at this tile.
     */
    private boolean autoExpand(Context context, World world, Building building) {
        HexTile tile = building.getTile();
        if (building.mayBeSpecialized(context)) {
            // The building may be specialized.
            if (building.hasSpecialization()) {
                // Already specialized, nothing to specialize.
            } else if (building.hasStartedSpecialization()) {
                // Buildings has specialization set up.
                // Check if inventory has enough materials to create specialization.
                if (world.removeFromUserOrVillageInventory(
                        building.getSpecializeCost())) {
                    // Specialization successful.
                    if (building.specialize()) {
                        Db.getInstance().getWorld().addEvent((new Event(Event.BUILDING_SPECIALIZE_DONE)).setTile(tile).setBuilding(building));
                        Db.getInstance().setUpdated();
                    } else {
                        // Specialization failed, add an event with the desired specialization.
                        Db.getInstance().getWorld().addEvent((new Event(Event.BUILDING_SPECIALIZE)).setTile(tile).setBuilding(building, building.getWantedSpecialization()));
                    }
                    // The cost was spent whether specialize() succeeded or not, so the tile is
                    // marked occupied in both cases.
                    building.getTile().setOccupiedForMS(building.getOccupiedMSAtSize(
                            building.getSize() - 1));
                    return true;
                }
            }
        }
        // Normal expand of building.
        Resource expandCost = building.getExpandCost();
        if (expandCost != null) {
            // Check if inventory has enough materials to expand.
            if (Db.getInstance().getWorld().removeFromUserOrVillageInventory(
                    expandCost)) {
                // Enough materials, expanding!
                int sizeBefore = building.getSize();
                if (building.expand()) {
                    // Expand success.
                    Db.getInstance().getWorld().addEvent((new Event(Event.BUILDING_EXPAND_DONE)).setTile(building.getTile()).setBuilding(building));
                    Db.getInstance().setUpdated();
                } else {
                    // Expand failed, just add an event to history.
                    Db.getInstance().getWorld().addEvent((new Event(Event.BUILDING_EXPAND)).setTile(building.getTile()).setBuilding(building));
                }
                // Mark tile as occupied.
                building.getTile().setOccupiedForMS(building.getOccupiedMSAtSize(sizeBefore));
                // The cost has already been removed from the inventory on both paths, so the
                // change is always flagged.
                Db.getInstance().setUpdated();
                return true;
            }
        }
        return false;
    }

    private boolean autoImprove(Context context, World world, Building building) {
        // Only specialized buildings are improved.
        if (building.hasSpecialization()) {
            // Improvement successful.
            if (building.performanceImprove(context)) {
                Db.getInstance().setUpdated();
                return true;
            }
        }
        return false;
    }
}
