/*
 * Turns a hint id into what a screen shows for it: a drawable, a localized title and a
 * multi-paragraph description assembled from string resources. The object holds only the id, so
 * each call looks its text up again through the given Context. An id without a case in a method
 * gets the unknown image or the generic unknown text carrying the id number.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import androidx.annotation.DrawableRes;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;

/** Messages and other hints are described here, they can be used in different ways. */
public class Hint {
    /**
     * Ids are matched only by the switch cases in this class, so a new id needs a case in each
     * method or it shows the unknown fallbacks.
     */
    public static final int FOUND_VILLAGE = 1;
    public static final int EXPAND_STEP_BUILDINGS_IN_VILLAGE = 2;
    public static final int BUILD_BUILDINGS = 3;
    public static final int SPECIALIZE = 4;
    public static final int BUILD_CAMPS = 5;
    public static final int EXPLORE = 6;
    public static final int INVENTORY_ALMOST_FULL = 7;
    public static final int IDLE_VILLAGERS = 8;
    public static final int FOOD_NEEDED_TO_NOT_STARVE = 9;
    public static final int HOUSES_NEEDED = 10;
    public static final int COLLECT_RESOURCES = 11;
    public static final int VILLAGE_INVENTORY_FULL = 12;
    public static final int FOOD_NEEDED_TO_GROW = 13;
    public static final int TRADE = 14;
    public static final int SPECIALIZE_STEP_BUILDINGS_IN_VILLAGE = 15;
    public static final int BUILD_FIRST_HOUSE = 16;

    int id;

    /**
     * Any int is accepted; ids without a case are handled by the fallbacks rather than rejected.
     */
    public Hint(int id) {
        this.id = id;
    }

    @DrawableRes
    public int getImage() {
        // Several ids share a drawable: SPECIALIZE, IDLE_VILLAGERS and HOUSES_NEEDED all use the
        // villager image, and both food hints use the food image.
        switch (id) {
            case FOUND_VILLAGE:
                return R.drawable.user_marker;
            case EXPAND_STEP_BUILDINGS_IN_VILLAGE:
                return R.drawable.plus;
            case BUILD_BUILDINGS:
                return R.drawable.house_small;
            case BUILD_FIRST_HOUSE:
                return R.drawable.house_small;
            case BUILD_CAMPS:
                return R.drawable.camp;
            case SPECIALIZE:
                return R.drawable.villager;
            case INVENTORY_ALMOST_FULL:
                return R.drawable.menu_inventory;
            case IDLE_VILLAGERS:
                return R.drawable.villager;
            case EXPLORE:
                return R.drawable.menu_map;
            case FOOD_NEEDED_TO_NOT_STARVE:
                return R.drawable.food;
            case FOOD_NEEDED_TO_GROW:
                return R.drawable.food;
            case HOUSES_NEEDED:
                return R.drawable.villager;
            case COLLECT_RESOURCES:
                return R.drawable.tree_leaf;
            case TRADE:
                return R.drawable.menu_trade2;
            case SPECIALIZE_STEP_BUILDINGS_IN_VILLAGE:
                return R.drawable.plus;
        }
        return R.drawable.unknown;
    }

    public CharSequence getTitle(Context context) {
        // Covers the same eleven ids as getDescription; every other id gets the unknown title.
        switch (id) {
            case BUILD_FIRST_HOUSE:
                return context.getString(R.string.hintFirstHouseTitle);
            case SPECIALIZE:
                return context.getString(R.string.hintSpecTitle);
            case BUILD_CAMPS:
                return context.getString(R.string.hintCampsTitle);
            case EXPLORE:
                return context.getString(R.string.hintExploreTitle);
            case INVENTORY_ALMOST_FULL:
                return context.getString(R.string.hintUserInvFullTitle);
            case IDLE_VILLAGERS:
                return context.getString(R.string.hintIdleVillagersTitle);
            case FOOD_NEEDED_TO_NOT_STARVE:
                return context.getString(R.string.hintFoodNotStarveTitle);
            case FOUND_VILLAGE:
                return context.getString(R.string.hintFoundVillageTitle);
            case FOOD_NEEDED_TO_GROW:
                return context.getString(R.string.hintFoodToGrowTitle);
            case HOUSES_NEEDED:
                return context.getString(R.string.hintHousesTitle);
            case COLLECT_RESOURCES:
                return context.getString(R.string.hintCollectTitle);
        }
        return context.getString(R.string.generalUnknownN, id);
    }

    public CharSequence getDescription(Context context) {
        // Paragraphs are joined with a blank line ("\n\n") and nothing is added after the last
        // one. A builder is used so the result can carry spans, such as the inline image added for
        // BUILD_FIRST_HOUSE.
        SpannableStringBuilder txt = new SpannableStringBuilder();
        switch (id) {
            case Hint.FOUND_VILLAGE :
                txt.append(context.getString(R.string.hintFoundVillageUserMarker)) .append("\n\n")
                        .append(context.getString(R.string.hintFoundVillageFindMarker));
                break;
            case SPECIALIZE:
                // The click text is filled in with the areaBuildingSpecialize string.
                txt.append(context.getString(R.string.hintSpecInfo)) .append("\n\n")
                        .append(context.getString(R.string.hintSpecClick, context.getString(R.string.areaBuildingSpecialize))).append("\n\n")
                        .append(context.getString(R.string.hintSpecChange)).append("\n\n")
                        .append(context.getString(R.string.hintSpecTime));
                break;
            case HOUSES_NEEDED:
                txt.append(context.getString(R.string.hintHousesNeeded)) .append("\n\n")
                        .append(context.getString(R.string.hintHousesSpec));
                break;
            case FOOD_NEEDED_TO_NOT_STARVE:
            case FOOD_NEEDED_TO_GROW:
                // The two food hints differ only in their first paragraph; the four paragraphs
                // after it are shared.
                txt.append((id == FOOD_NEEDED_TO_NOT_STARVE) ? context.getString(R.string.hintFoodEatMore) : context.getString(R.string.hintFoodToGrow));
                txt.append("\n\n") .append(context.getString(R.string.hintFoodFetchSelf)).append("\n\n").append(context.getString(R.string.hintFoodWorkers))
                .append("\n\n").append(context.getString(R.string.hintFoodCamps)).append("\n\n").append(context.getString(R.string.hintFoodInVillage));
                break;
            case COLLECT_RESOURCES:
                txt.append(context.getString(R.string.hintCollectYou)) .append("\n\n")
                        .append(context.getString(R.string.hintCollectTransformed)).append("\n\n")
                        .append(context.getString(R.string.hintCollectCollectOccupied)).append("\n\n")
                        .append(context.getString(R.string.hintCollectDrop)).append("\n\n")
                        .append(context.getString(R.string.hintCollectCenterVillage));
                break;

            case INVENTORY_ALMOST_FULL:
                txt.append(context.getString(R.string.hintUserInvFullDrop)).append("\n\n").append(context.getString(R.string.hintUserInvFullUsage)).append("\n\n")
                        .append(context.getString(R.string.hintUserInvFullCenterVillage));
                break;
            case BUILD_CAMPS:
                txt.append(context.getString(R.string.hintCampsRes)).append("\n\n")
                        .append(context.getString(R.string.hintCampsHighProd)).append("\n\n")
                        .append(context.getString(R.string.hintCampsMoveAndBuild)).append("\n\n")
                        .append(context.getString(R.string.hintCampsWork)).append("\n\n")
                        .append(context.getString(R.string.hintCampsRafts));
                break;
            case BUILD_FIRST_HOUSE:
                // Fetches the seen tile at (0, 0) from the world held by the Db singleton. If
                // there is none, the image is skipped and the text starts directly.
                HexTile newTile = Db.getInstance().getWorld().getSeenTile(0, 0);
                if (newTile != null) {
                    // Inserts the tile's tilted background as an inline image span, followed by a
                    // single line break.
                    ImageUtil.addImage(context, txt, newTile.getTiltedBackgroundImage(context));
                    txt.append("\n");
                }
                txt.append(context.getString(R.string.hintFirstHouseCenter)) .append("\n\n")
                .append(context.getString(R.string.hintFirstHouseBuild)).append("\n\n")
                    .append(context.getString(R.string.hintFirstHouseSteps)).append(" ").append(context.getString(R.string.hintFirstHouseSpec)).append("\n\n")
                .append(context.getString(R.string.hintFirstHouseVillagers));
                break;
            case IDLE_VILLAGERS:
                txt.append(context.getString(R.string.hintIdleVillagersWork)).append("\n\n").append(context.getString(R.string.hintIdleVillagersTrade));
                break;
            case EXPLORE:
                txt.append(context.getString(R.string.hintExploreInfo));
                break;
            default:
                // For ids without a description this returns a plain string instead of the
                // builder.
                return context.getString(R.string.generalUnknownN, id);
        }

        return txt;
    }

}
