package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a building. Watch out for a wide range of functions.
 */
public class Building {

    // Arrays

    static final int[] SIZE_NAME = new int[] { R.string.buildingSize0, R.string.buildingSize1, R.string.buildingSize2, R.string.buildingSize3, R.string.buildingSize4, R.string.buildingSize5 };

    /**
     * Each entry is multiplied by 1000 in getOccupiedMSAtSize and indexed by size. Size 1 gives
     * 10000 * 1000 = 10,000,000 ms.
     */
    public static long[] STEP_TIME = new long[] {10, 10000, 20000, 1*60*1000, 500*1000};

    /** Type of building according to a list in BuildingType */
    int type;
    /** What size it is currently, 0 mean not built */
    int size;
    /** Number of expansion steps done toward the next building size */
    int expandProgress;
    /** Time of the last expansion, read from saved data */
    long lastExpandTime;
    /** 0 if it is unspecialized, otherwise defined by BuildingSpecialization.java */
    int specialization = 0;
    /** Number of steps spent trying to specialize this building */
    int specializationProgress;
    int workers = 0;
    /** Performance in percent, 100 by default */
    final int DEFAULT_PERFORMANCE = 100;
    int performance = DEFAULT_PERFORMANCE;
    /** Bonus performance in percent, cached */
    int performanceBonusCache = 0;
    /** Specialization being worked toward, 0 if not currently specializing */
    int wantedSpecialization;
    // Caching
    /** The building image that should be displayed on the map */
    Bitmap cachedBitmap = null;
    BitmapDescriptor cachedMapImage = null;
    /** The time when image cache expires and needs to be recalculated, 0 if never */
    long cachedBitmapExpire = 0;
    /** Signal that the marker image is not up to date */
    boolean markerImageNeedsUpdate = true;
    /** Convenience link to the hexTile this building belongs to. */
    HexTile tileCached;

    // Constructors

    public Building(int buildingType)
    {
        type = buildingType;
        size = 0;
        specialization = 0;
        expandProgress = 0;
        specializationProgress = 0;
        workers = 0;
    }

    /** Construct one from JSON
     * @param jObj JSON object to use
     * @throws JSONException In a case of bad parsing */
    public Building(JSONObject jObj) throws JSONException
    {
        // "t" is required and throws when it is missing. The other keys default to the same values
        // toJSON leaves out.
        type = jObj.getInt("t");
        size = jObj.optInt("s", 0);
        expandProgress = jObj.optInt("sp", 0);
        specialization = jObj.optInt("z", 0);
        specializationProgress = jObj.optInt("zp", 0);
        wantedSpecialization = jObj.optInt("zw", 0);
        workers = jObj.optInt("w", 0);
        lastExpandTime = jObj.optLong("te", 0);
        performance = jObj.optInt("pe", DEFAULT_PERFORMANCE);
    }

    /**
     * Builds a building of size 0
     * @param buildingType
     */
    public Building(final BuildingType buildingType)
    {
        this(buildingType.type);
    }

    /** Get the full name of the building including type and size
     * @param context For converting texts and names
     * @return The name of the building */
    public CharSequence getTitle(Context context)
    {
        return getTitle(context, type, size, specialization);
    }

    /** Name of a building given the type, size and specialization
     * @param context For converting texts and names
     * @return The name of the building */
    static public CharSequence getTitle(final Context context,
            final int type, final int size, final int specialization)
    {
        // size indexes SIZE_NAME, so it must be between 0 and 5.
        return context.getString(SIZE_NAME[size]) + " "
                + BuildingType.getTitle(context, type) + " "
                + BuildingSpecialization.getTitle(context, specialization);
    }

    public CharSequence getTypeName(Context context) {
        return BuildingType.getTitle(context, type);
    }

    static public String getSizeName(final Context context, final int size) {
        return context.getResources().getString(SIZE_NAME[size]);
    }

    public CharSequence getSizeName(final Context context) {
        return getSizeName(context, size);
    }

    /** Number of expansion steps done out of the total, as progress report */
    public CharSequence getExpandProgressText(final Context context)
    {
        final Resource[] resList = BuildingType.getExpandCostArr(type, size);
        if (resList == null) {
            return "";
        }

        // Shown as steps done over steps needed, for example 2/5.
        return expandProgress + "/" + resList.length;
    } // end getExpandProgressText

    /** Determine if the building is built (i.e. size > 0) */
    public boolean isBuilt() {
        return (size > 0);
    }

    JSONObject toJSON() throws JSONException {
        final JSONObject bObj = new JSONObject();
        bObj.put("t", type);
        // Zero and default values are left out to keep the saved form short. The JSON constructor
        // restores the same defaults.
        if (size != 0) {
            bObj.put("s", size);
        }
        if (expandProgress != 0) {
            bObj.put("sp", expandProgress);
        }
        if (specialization != 0) {
            bObj.put("z", specialization);
        }
        if (specializationProgress != 0) {
            bObj.put("zp", specializationProgress);
        }
        if (wantedSpecialization != 0) {
            bObj.put("zw", wantedSpecialization);
        }
        if (workers != 0) {
            bObj.put("w", workers);
        }
        if (performance != DEFAULT_PERFORMANCE) {
            bObj.put("pe", performance);
        }
        return bObj;
    }

    /**
     * Does it needs update because of some recent changes, e.g. workers or improve
     * @return True if it should be updated. Then we reset it
     */
    public boolean getAndResetMarkerImageNeedsUpdate()
    {
        // Returns true only once per clearImageCache. Later calls return false until the next
        // change.
        boolean temp = markerImageNeedsUpdate;
        if (markerImageNeedsUpdate)
            markerImageNeedsUpdate = false;
        return temp;
    }

    public MarkerOptions getMarkerOptions(final Context context) {
        return new MarkerOptions()
                .icon(this.getBitmapDescriptor(context));
    }

    /**
     * Create the bitmap to be shown on the maps
     * @param context To generate the bitmap.
     * @return An icon for the marker
     */
    public BitmapDescriptor getBitmapDescriptor(Context context)
    {
        // Built once and reused until clearImageCache nulls it. Every change to size, workers,
        // specialization or performance must clear the cache, or the map keeps the old image.
        if (cachedMapImage != null) {
            return cachedMapImage;
        }

        final int DEST_WIDTH = ImageUtil.dpToPx(48);
        ImageUtil.ImageMerge mout =
                ImageUtil.startRawImageInMerge(context, DEST_WIDTH, DEST_WIDTH);

        // Larger buildings get a larger picture
        final int BUILD_SIZE = DEST_WIDTH/2;
        int standardSize;
        if (size > 1) {
            // Grow by a factor 1.2 per size
            standardSize = (int)(BUILD_SIZE * Math.pow(1.2, size-1));
        } else {
            standardSize = BUILD_SIZE;
        }

        // Base image
        mout.applyImage(this.getBuildingTypeImage(), (DEST_WIDTH - standardSize)/2,
                DEST_WIDTH - standardSize, standardSize, standardSize);

        // Specialization if there is any
        if (specialization != 0) {
            mout.applyImage(
                    BuildingSpecialization.getImage(specialization),
                    0, DEST_WIDTH - mout.getHeight()/2,
                    mout.getWidth()/2, mout.getHeight()/2);
        }

        // Add a special image when this is idle
        if (getTile().getOccupiedWarning(context) == null) {
            final int IMG_SIZE = DEST_WIDTH/4;
            mout.applyImage(R.drawable.idlemarker,
                    DEST_WIDTH*5/8, DEST_WIDTH*3/4, IMG_SIZE, IMG_SIZE);
        }
        // A busy tile's image expires when the work ends, so the idle marker is added then
        final long busyUntil = getTile().occupiedUntil;
        if (busyUntil > System.currentTimeMillis()) {
            cachedBitmapExpire = busyUntil;
        } else {
            // No expiry
            cachedBitmapExpire = 0;
        }

        // Add textual information including workers
        final int WORKER_TEXT_SIZE = 12;
        final int maxWorkers = getMaxWorkers();
        if (maxWorkers > 0) {
            int textColor;
            // Green while there is room for more workers, red when full. Dark mode uses lighter
            // variants of the same pair.
            if (workers < maxWorkers) {
                textColor = 0xFF006600;
            } else {
                textColor = 0xFF660000;
            }
            if (ImageUtil.usingDarkMode(context)) {
                if (workers < maxWorkers) {
                    textColor = 0xFFCCFFCC;
                } else {
                    textColor = 0xFFFFCCCC;
                }
            }
            mout.applyRightText("\n" + Integer.toString(workers), WORKER_TEXT_SIZE, textColor);
        }

        // Get it ready and return
        cachedBitmap = mout.getBitmap();
        cachedMapImage = mout.getBitmapDescriptor();
        return cachedMapImage;
    } // getBitmapDescriptor

    /**
     * Improve the building if able
     * @param context To report errors
     * @return True if was able to
     */
    public boolean performanceImprove(final Context context)
    {
        // Refused while the tile is occupied. Each success adds 1 percent and occupies the tile
        // for getImproveTime.
        if (getTile().getOccupiedWarning(context) != null)
            return false;
        performance++;
        getTile().setOccupiedForMS(getImproveTime());
        clearImageCache();
        return true;
    }

    /**
     * Check if it needs to be cleared and redrawn, e.g. to remove the idle status
     * @return If it was cleared, otherwise not.
     */
    public boolean clearImageCacheIfExpired() {
        // A value of 0 means no expiry. The value 1 set by clearImageCache is always in the past,
        // so the next check clears it. getBitmapDescriptor sets it to the end of the tile's work.
        if (cachedBitmapExpire != 0 && System.currentTimeMillis() > cachedBitmapExpire) {
            clearImageCache();
            return true;
        }
        return false;
    }

    /**
     * Clear the image cache so the image can be regenerated
     * and that the marker has to be updated
     */
    public void clearImageCache()
    {
        cachedBitmap = null;
        cachedMapImage = null;
        // Any nonzero value in the past makes clearImageCacheIfExpired clear again on its next
        // check.
        cachedBitmapExpire = 1; // Set to non zero to expire immediately
        markerImageNeedsUpdate = true;
    }

    public Bitmap getBitmap(final Context context) {
        if (cachedBitmap == null) {
            // The bitmap is filled as a side effect of building the descriptor.
            this.getBitmapDescriptor(context);
        }
        return cachedBitmap;
    }

    /**
     * The image to use for displaying the building on the map
     * @return Resource id to the image
     */
    public int getBuildingTypeImage() {
        return BuildingType.getImage(type, size);
    }

    /** How much is needed of what resource to build the next step? Null if maxlevel done
     * @return Resources needed to build it or NULL if maximum level was reached */
    public Resource getExpandCost() {
        final Resource[] resList = BuildingType.getExpandCostArr(type, size);
        if (resList == null) {
            return null; // Max level done
        }
        if (expandProgress < resList.length) {
            // expandProgress indexes the next unpaid step. After the last step there is nothing to
            // return.
            return resList[expandProgress];
        }
        return null;
    }

    /** How much is needed of what resource to specialize, or null if nothing more to spend?
     * @return Resources needed to specialize it or NULL if done */
    public Resource getSpecializeCost() {
        final Resource[] resList = BuildingSpecialization.getSpecializeCostArr(
                wantedSpecialization, size);
        if (resList == null) {
            return null;
        }
        if (specializationProgress < resList.length) {
            // specializationProgress indexes the next unpaid specialization step for the current
            // size.
            return resList[specializationProgress];
        }
        return null;
    }

    /**
     * How long it is occupied
     * @param size Size to get the step time for, -1 is treated as 0
     * @return The pause in milliseconds between steps
     */
    public long getOccupiedMSAtSize(int size)
    {
        // -1 maps to the first entry so callers can pass a size below 0.
        if (size == -1)
            size = 0;
        return STEP_TIME[size]*1000;
    }

    /**
     * The building's performance expressed as a factor, bonus included
     * @return For example 140/100 for a factor 1.4
     */
    public double perfFactor() {
        // Base and bonus are both percent. 100 + 40 gives 1.4.
        return (double)(performance + performanceBonusCache) / 100.0;
    }

    /**
     * Get the base building performance without bonus performance
     * @return The performance in percent
     */
    public int getPerformance() {
        return performance;
    }

    /**
     * Get bonus building performance
     * @return The bonus performance in percent
     */
    public int getPerformanceBonus() {
        return performanceBonusCache;
    }

    /** What to say about what the building is doing and anticipate for the future
     * @param context To convert texts
     * @return For example "Planks"
     */
    public CharSequence getSpecializationInfo(final Context context)
    {
        final SpannableStringBuilder options = new SpannableStringBuilder();
        // A finished specialization is shown before one in progress.
        if (specialization != 0) {
            ImageUtil.addImage(context, options,
                    BuildingSpecialization.getImage(specialization), 16);
            return options.append(BuildingSpecialization.getTitle(context, specialization));
        }
        if (wantedSpecialization != 0) {
            ImageUtil.addImage(context, options,
                    BuildingSpecialization.getImage(wantedSpecialization), 16);
            return options.append("In progress: ")
                    .append(BuildingSpecialization.getTitle(context, wantedSpecialization));
        }

        return "";
    } // getSpecializationInfo

    public void applyChangesToVillageInventory(final World world, final long currTime) {
        if (specialization == 0) {
            return;
        }

        BuildingSpecialization.applyChangesToVillageInventory(world, this, currTime);
    }

    /** Get a description of what this generates
     * @param context To translate texts
     * @return A formatted string with the summary */
    public CharSequence getProductionText(Context context) {
        int bSpec = this.specialization;
        // Falls back to the specialization being worked toward, so production can be previewed.
        if (bSpec == 0) { // If none assume what it can be
            bSpec = wantedSpecialization;
        }
        if (bSpec == 0) {
            return "";
        }
        return BuildingSpecialization.getEffectsInfo(context, this, bSpec, false);
    }

    /**
     * Get the total production of a worker of the specialized part of the building
     * @return For example 0.83
     */
    public double getTotalProductionPerWorker() {
        if (specialization == 0) {
            return 0; // Nothing to produce.
        }
        return BuildingSpecialization.getTotalProductionPerWorker(this);
    }

    /**
     * Get the production of a worker of the specialized part of the building
     * @param index For a sub worker index when we have more than one type of specialization
     * @return For example 0.83
     */
    public double getProductionPerWorker(int index) {
        if (specialization == 0) {
            return 0; // Nothing to produce.
        }
        return BuildingSpecialization.getProductionPerWorker(this, index);
    }

    /** Number of specialization steps done out of the total, as a progress report
     * @param context For translation and conversion
     * @return A formatted string with the summary */
    public CharSequence getSpecializeProgressText(final Context context)
    {
        final Resource[] resList =
                BuildingSpecialization.getSpecializeCostArr(wantedSpecialization, size);
        if (resList == null) {
            return "";
        }

        // Same format as the expansion progress, for the specialization being worked toward.
        return specializationProgress + "/" + resList.length;
    } // end getSpecializeProgressText

    public boolean hasSpecialization() {
        return specialization != 0;
    }

    public boolean hasStartedSpecialization() {
        return wantedSpecialization != 0;
    }

    /**
     * Continue expansion
     * @return True if expansion to the next level happened
     */
    public boolean expand() {
        final Resource[] resList = BuildingType.getExpandCostArr(type, size);
        if (resList == null) {
            // Only valid below the maximum level, where getExpandCostArr returns null.
            throw new RuntimeException("resList may not be null in expand");
        }

        // Add progress
        expandProgress++;
        boolean ret = false;
        // When progress reaches the number of cost steps, size goes up and progress restarts at 0.
        // With 3 steps, the third call returns true.
        if (expandProgress >= resList.length) {
            ret = true;
            size++;
            expandProgress = 0;
        }
        clearImageCache();
        return ret;
    } // end expand

    /** Continue specialization
     * @return True if done with the specialization, false if more work is needed */
    public boolean specialize() {
        final Resource[] resList =
                BuildingSpecialization.getSpecializeCostArr(wantedSpecialization, size);
        boolean ret = false;

        // Add progress, check if done or not
        specializationProgress++;
        // On completion, the wanted specialization becomes the active one and the wanted value is
        // cleared.
        if (specializationProgress >= resList.length) {
            ret = true;
            specialization = wantedSpecialization;
            wantedSpecialization = 0;
            // Runs after specialization is assigned, so the world recalculates with the new value.
            Db.getInstance().getWorld().calcBonusProduction(); // Add new bonuses
        }
        clearImageCache(); // Force new bitmap
        return ret;
    } // end specialize

    /** Set specialization, override if one was already there
     * @param spec How to specialize it, or NULL to reset this and cancel specializing it */
    public void setWantedSpecialization(BuildingSpecialization spec) {
        if (spec == null) {
            wantedSpecialization = 0;
        } else {
            wantedSpecialization = spec.specialization;
        }
    }

    /**
     * @return For example 1 building size 0 to 5
     */
    public int getSize() {
        return size;
    }

    /** All possible specialization based on the building type and tech level
     * @param context For e.g. translations
     * @return The specializations available for this building */
    public ArrayList<BuildingSpecialization> getPossibleSpecializations(final Context context) {
        final World w = Db.getInstance().getWorld();
        final int tech = w.getTechLevel();

        final ArrayList<BuildingSpecialization> specList = new ArrayList<>();
        switch (type) {
        case BuildingType.STONE:
        case BuildingType.BRICK:
            if (tech >= 3) {
                specList.add(new BuildingSpecialization(10));
                specList.add(new BuildingSpecialization(11));
            }
            if (tech >= 10) {
                specList.add(new BuildingSpecialization(19));
            }
            // No break: also gets the options of type 1
        case BuildingType.WOODEN:
            specList.add(new BuildingSpecialization(1));
            if (tech >= 1) {
                specList.add(new BuildingSpecialization(9));
                specList.add(new BuildingSpecialization(3));
            }
            if (tech >= 4) {
                specList.add(new BuildingSpecialization(2));
            }
            if (tech >= 5) {
                specList.add(new BuildingSpecialization(20));
            }
            if (tech >= 6) {
                specList.add(new BuildingSpecialization(16));
                // These entries go through checkIfAllowed with the world before they are listed.
                specList.add(new BuildingSpecialization(17).checkIfAllowed(context, w));
            }
            if (tech >= 8) {
                specList.add(new BuildingSpecialization(18).checkIfAllowed(context, w));
            }
            if (tech >= 9) {
                specList.add(new BuildingSpecialization(23).checkIfAllowed(context, w));
            }
            if (tech >= 11) {
                specList.add(new BuildingSpecialization(22).checkIfAllowed(context, w));
            }
            break;
        case BuildingType.CAMP:
        case BuildingType.RAFT:
            if (w != null) {
                int[] allSpecs = {6, 5, 8, 4};
                for (int eachSpec : allSpecs) {
                    if (BuildingSpecialization.isSpecUsefulOnBuilding(this, eachSpec)) {
                        specList.add(new BuildingSpecialization(eachSpec));
                    }
                }
            }
            break;
        case BuildingType.FIELD:
            specList.add(new BuildingSpecialization(7));
            break;
        case BuildingType.SHIP:
            specList.add(new BuildingSpecialization(15));
            break;
        case BuildingType.BOAT:
            specList.add(new BuildingSpecialization(6));
            break;
        case BuildingType.QUARRY:
            // Depends on the type of the tile
            switch (getTile().type) {
            case HexTile.TYPE_SAND:
                specList.add(new BuildingSpecialization(12));
                break;
            case HexTile.TYPE_ROCKY_IRON:
                specList.add(new BuildingSpecialization(14));
                break;
            default:
                break;
            }
            break;
        case BuildingType.HIVE:
            specList.add(new BuildingSpecialization(21));
            break;
        default:
            break;
        }
        return specList;
    } // end getPossibleSpecializations

    /**
     * May allow us to choose what to do with it
     * @return If it is possible to choose a specialization
     */
    public boolean mayBeSpecialized(final Context context) {
        return getPossibleSpecializations(context).size() > 0;
    }

    /** How many people can live here using the specialization value
     * @return Number of people, e.g. 1.5 at some given size */
    public double holdPeople() {
        // Capacity scales with performance. A factor of 1.2 and a base of 1.5 gives 1.8 people.
        return perfFactor() * BuildingSpecialization.holdPeople(specialization, size);
    }

    /** How much can be stored here
     * @return The storage capacity */
    public int storage() {
        return BuildingSpecialization.storage(type, specialization, size);
    }

    /**
     * How many workers it will benefit from
     * @return 0 if none
     */
    public int getMaxWorkers()
    {
        // These specializations take up to one worker per size level. All others, including 0,
        // take none.
        switch (specialization) {
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            return size;
        default:
            return 0;
        }
    } // end getMaxWorkers


    /**
     * How many workers are currently assigned
     */
    public int getWorkers()
    {
        return workers;
    }

    public void addWorker()
    {
        workers++;
        clearImageCache();
    }

    public void removeWorker()
    {
        // The worker count never goes below zero, and the image is cleared either way.
        if (workers > 0) {
            workers--;
        }
        clearImageCache();
    }

    /**
     * What is the specialization of this building
     * @return 0 if none
     */
    public int getSpecialization() {
        return specialization;
    }

    /**
     * Reset a specialized building to unspecialized
     */
    public void removeSpecialization()
    {
        // Resets performance, its cached bonus and the workers too, not only the specialization
        // fields.
        wantedSpecialization = 0;
        specialization = 0;
        specializationProgress = 0;
        performance = DEFAULT_PERFORMANCE;
        performanceBonusCache = 0;
        workers = 0;
        clearImageCache();
    }

    /**
     * If it produces a specific resource type
     * @param resType To check if has it
     * @return If it produces a positive amount
     */
    public boolean isProducing(final int resType)
    {
        if (specialization == 0) {
            return false;
        }
        SparseArray<Double> temp = new SparseArray<>();
        // Builds a summary with the current workers and reads this resource from it. A missing
        // entry, zero or a negative amount all count as not producing.
        BuildingSpecialization.applyChangesToSummary(temp, this, specialization, workers);
        final Double resourceTypeProduction = temp.get(resType);
        boolean isProducing = false;
        if (resourceTypeProduction == null) {
            isProducing = false;
        } else if (resourceTypeProduction > 0) {
            isProducing = true;
        }
        return isProducing;
    } // end isProducing

    public int getWantedSpecialization() {
        return this.wantedSpecialization;
    }

    public int getType() {
        return type;
    }

    public void setTile(final HexTile tile) {
        this.tileCached = tile;
    }

    public HexTile getTile() {
        return this.tileCached;
    }

    /** Checksum to check that we have not made a mistake when saving or restoring
     * @param check Checksum builder with all other things already added
     * @param version To see what has changed and what to check
     */
    void checksum(final HashCodeBuilder check, final int version) {
        check.addInt(type);
        // Buildings not built have size 0.
        check.addInt(size);
        check.addInt(expandProgress);
        // lastExpandTime is added only for versions below 4, divided to whole seconds. A saved
        // value of 5,999 ms adds 5.
        if (version < 4) {
            // Milliseconds -> seconds
            check.addLong(lastExpandTime / 1000L);
        }
        check.addInt(wantedSpecialization);
        check.addInt(specializationProgress);
        check.addInt(workers);
        // Performance is added only when it differs from 100, so a building at default performance
        // gives the same checksum as if the field were left out.
        if (performance != DEFAULT_PERFORMANCE) {
            check.addInt(performance);
        }
    } // end checksum

    public int getExpandProgress() {
        return expandProgress;
    }

    public int getSpecializationProgress() {
        return specializationProgress;
    }

    /**
     * How much it can improve other buildings
     * @return The bonus, or null if specialization is not in place
     */
    public BuildingSpecialization.BuildingBonus getBonusOnOther()
    {
        if (specialization == 0) {
            return null;
        }
        return BuildingSpecialization.buildingBonus.get(specialization);
    }

    public long getImproveTime()
    {
        // 16 hours: 16 * 60 * 60 * 1000 = 57,600,000 ms.
        return 16*60*60*1000;
    }

} // End of class Building
