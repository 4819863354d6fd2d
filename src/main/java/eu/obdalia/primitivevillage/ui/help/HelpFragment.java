/*
 * A paged help dialog whose current page number, called an episode, lives in an activity-scoped
 * HelpViewModel. Prev and next compute a neighbouring number and post it. The observer on that
 * LiveData then calls update, which sets both buttons' enabled state, the title and the content.
 * Numbers below TECH_LEVEL_UP are topic pages stepped through in EPISODE_ORDER. Numbers from
 * TECH_LEVEL_UP up are per-level pages (episode minus TECH_LEVEL_UP is the level) stepped by one
 * and capped by the world's tech level. Content comes from string resources and, for the cost and
 * level pages, from BuildingType and BuildingSpecialization helpers.
 */
package eu.obdalia.primitivevillage.ui.help;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.BuildingSpecialization;
import eu.obdalia.primitivevillage.data.BuildingType;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class HelpFragment extends PVDialog {

    private HelpViewModel mViewModel;
    private TextView title;
    private TextView content;
    /**
     * Kept as fields because update enables and disables them on every page change.
     */
    private Button prev;
    private Button next;

    /**
     * Topic page ids. From TECH_LEVEL_UP up, a value encodes a level as its offset, so 103 is the
     * level 3 page.
     */
    static public final int GENERAL = 2;
    static public final int VILLAGERS = 3;
    static public final int INVENTORY = 4;
    static public final int BUILDINGS = 5;
    static public final int TRADE = 6;
    static public final int EXPAND_VILLAGE = 7;
    static public final int COSTS = 8;
    static public final int OTHER = 9;
    static public final int TECH_LEVEL_UP = 100;

    /**
     * Paging follows this array, not numeric value: COSTS (8) comes after OTHER (9). TECH_LEVEL_UP
     * is last, so next from COSTS opens the level 0 page, and from there stepping is by
     * arithmetic.
     */
    static public int[] EPISODE_ORDER = {GENERAL, VILLAGERS, INVENTORY,
                    BUILDINGS, TRADE, EXPAND_VILLAGE, OTHER, COSTS, TECH_LEVEL_UP};

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Activity scope lets the page number outlive this dialog's view and be shared with other
        // fragments of the same activity.
        mViewModel = new ViewModelProvider(requireActivity()).get(HelpViewModel.class);

        View view = inflater.inflate(R.layout.help_fragment, container, false);

        title = view.findViewById(R.id.helpTitle);
        content = view.findViewById(R.id.helpContent);
        // Long help texts scroll inside the TextView itself; update resets the scroll on each page
        // change.
        content.setMovementMethod(new ScrollingMovementMethod());

        prev = view.findViewById(R.id.helpPrev);
        next = view.findViewById(R.id.helpNext);

        prev.setOnClickListener(e -> prevEpisode());
        next.setOnClickListener(e -> nextEpisode());
        view.findViewById(R.id.helpClose).setOnClickListener(e -> dismiss());

        // Every posted episode value redraws the dialog, so the button handlers only change the
        // number and never touch the views.
        mViewModel.getEpisode().observe(getViewLifecycleOwner(),
                episode -> update());

        return view;
    }

    /**
     * The LiveData holds null until a value has been posted, and in that case the GENERAL page is
     * assumed.
     */
    private int getEpisode() {
        Integer epi = mViewModel.getEpisode().getValue();
        if (epi == null)
            return GENERAL;
        return epi;
    }

    /**
     * Level pages step by one with no upper bound here, for example 102 to 103. The cap is applied
     * in update by disabling the button. Topic pages move to the next array entry, and an id not
     * in the array does nothing.
     */
    void nextEpisode() {
        if (getEpisode() >= HelpFragment.TECH_LEVEL_UP) {
            mViewModel.setEpisode(getEpisode() + 1);
            return;
        }
        int i = indexOf(EPISODE_ORDER, getEpisode());
        if (i < 0 || i >= EPISODE_ORDER.length - 1)
            return;
        mViewModel.setEpisode(EPISODE_ORDER[i+1]);
    }

    /**
     * Strictly greater, so only pages above 100 step down by one. Page 100 falls through to the
     * array lookup: it sits at index 8, so prev goes to index 7, COSTS. GENERAL at index 0 has no
     * predecessor.
     */
    void prevEpisode() {
        if (getEpisode() > HelpFragment.TECH_LEVEL_UP) {
            mViewModel.setEpisode(getEpisode() - 1);
            return;
        }
        int i = indexOf(EPISODE_ORDER, getEpisode());
        if (i <= 0)
            return;
        mViewModel.setEpisode(EPISODE_ORDER[i-1]);
    }

    /**
     * Linear search returning the first matching index, or -1 when the value is absent.
     */
    int indexOf(int[] arr, int val) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == val)
                return i;
        }
        return -1;
    }

    void update() {
        // The tech level is read from the Db singleton on each update, so the next-button cap
        // follows the current world state.
        World world = Db.getInstance().getWorld();
        int ep = getEpisode();
        // Only TECH_LEVEL_UP itself is in the array, so pages 101 and up get -1 here, which is why
        // both button rules test ep separately.
        int pos = indexOf(EPISODE_ORDER, ep);
        // Next episode is still allowed with increasing level.
        int maxLevelEpisode = world.getTechLevel() + 2;  // Allows level up info

        // On topic pages next is disabled only at the last array entry. That entry is
        // TECH_LEVEL_UP, which takes the level branch instead.
        next.setEnabled(ep >= HelpFragment.TECH_LEVEL_UP ?
                ep - HelpFragment.TECH_LEVEL_UP < maxLevelEpisode :
                pos < EPISODE_ORDER.length - 1);

        // Disabled only on the first array entry, GENERAL, and on unknown ids below 100.
        prev.setEnabled(pos > 0 || ep >= HelpFragment.TECH_LEVEL_UP);

        title.setText(getTitle(ep));
        content.setText(getContent(ep));
        // Without this, a new page would open at the scroll offset of the previous one.
        content.scrollTo(0, 0);
    }

    /**
     * Topic pages get the common help heading with the topic name on a second line. Level pages
     * get only the level title formatted with ep - TECH_LEVEL_UP. Any other number shows a generic
     * unknown title carrying the number.
     */
    private CharSequence getTitle(int ep) {
        switch (ep) {
            case HelpFragment.GENERAL:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.helpGeneralTitle);
            case HelpFragment.VILLAGERS:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.helpVillagersTitle);
            case HelpFragment.INVENTORY:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.inventoryTitle);
            case HelpFragment.BUILDINGS:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.buildingsTitle);
            case HelpFragment.TRADE:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.tradeTitle);
            case HelpFragment.EXPAND_VILLAGE:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.helpExpandTitle);
            case HelpFragment.OTHER:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.generalOther);
            case HelpFragment.COSTS:
                return getString(R.string.helpTitle) + "\n" + getString(R.string.helpCostsTitle);
        }

        if (ep >= HelpFragment.TECH_LEVEL_UP)
            return getString(R.string.villageProgressLevel, ep - HelpFragment.TECH_LEVEL_UP);

        return getString(R.string.helpTitle) + "\n" + getString(R.string.generalUnknownN, ep);
    }

    /**
     * Text-only topics return a plain concatenated String. Pages that need images or bold spans
     * build into sb, which is created up front but is left unused by the text-only branches.
     */
    private CharSequence getContent(int ep) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Context context = getContext();
        switch (ep) {
            case HelpFragment.GENERAL:
                return getString(R.string.helpGeneralTask)
                        + "\n\n"
                        + getString(R.string.helpGeneralWalk)
                        + " "
                        + getString(R.string.helpGeneralCenter)
                        + "\n\n"
                        + getString(R.string.helpGeneralFetch)
                        + "\n\n"
                        + getString(R.string.helpGeneralOffline);

            case HelpFragment.VILLAGERS:
                return getString(R.string.helpVillagersNeeds)
                        + " "
                        + getString(R.string.helpVillagersExpandVillage)
                        + "\n\n"
                        + getString(R.string.helpVillagersWork);

            case HelpFragment.INVENTORY:
                return getString(R.string.helpInventoryTwo)
                        + " "
                        + getString(R.string.helpInventoryUsage)
                        + " "
                        + getString(R.string.helpInventoryDrop)
                        + "\n\n"
                        + getString(R.string.helpInventoryUserLimit)
                        + "\n\n"
                        + getString(R.string.helpInventoryVillageLimit, Resource.getName(getContext(), Resource.WOOD), Resource.getName(getContext(), Resource.WOOD));

            case HelpFragment.BUILDINGS:
                return getString(R.string.helpBuildingsTypes)
                        + " "
                        + getString(R.string.helpBuildingsSteps)
                        + "\n\n"
                        + getString(R.string.helpBuildingsSpecNeeded)
                        + " "
                        + getString(R.string.helpBuildingsSpecReuse)
                        + " "
                        + getString(R.string.helpBuildingsSpecFew)
                        + "\n\n";

            case HelpFragment.TRADE:
                return getString(R.string.helpTradeOffers)
                        + " \n\n"
                        + getString(R.string.helpTradeOccupyVillager)
                        + "\n\n"
                        + getString(R.string.helpTradeOccupyShip, getString(R.string.buildingSpecTradeShip));

            case HelpFragment.EXPAND_VILLAGE:
                return getString(R.string.helpVillagersExpandVillage)
                        + "\n\n"
                        + getString(R.string.helpExpandArea, getString(R.string.areaExpandVillage))
                        + "\n\n"
                        + getString(R.string.helpExpandAllowedAreas)
                        + "\n"
                        + getString(R.string.areaExpandVillageResourceWarning)
                        + "\n\n"
                        + getString(R.string.helpExpandProgress);

            case HelpFragment.OTHER:
                // Inserts the user marker icon, with size argument 24, in front of the follow-mode
                // explanation.
                ImageUtil.addImage(context, sb, R.drawable.user_marker, 24);
                sb.append(getString(R.string.helpOtherFollowMode));
                return sb;

            case HelpFragment.COSTS:
                {
                    // The thresholds compare against one more than the stored tech level. A tech
                    // level of 2 gives level 3, which lists STONE and QUARRY but not SHIP (5) or
                    // HIVE (7).
                    int level = Db.getInstance().getWorld().getTechLevel() + 1;

                    int start = sb.length();
                    sb.append(getString(R.string.helpCostBuildingsTitle));
                    // INCLUSIVE_EXCLUSIVE does not extend the span at its end, so the cost lines
                    // appended after the heading stay in normal weight.
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // WOODEN, CAMP and RAFT are listed at every level; the order of calls is the
                    // display order.
                    BuildingType.appendBuildCost(context, sb, BuildingType.WOODEN);
                    if (level >= 3)
                        BuildingType.appendBuildCost(context, sb, BuildingType.STONE);
                    if (level >= 2)
                        BuildingType.appendBuildCost(context, sb, BuildingType.FIELD);
                    if (level >= 5)
                        BuildingType.appendBuildCost(context, sb, BuildingType.SHIP);
                    if (level >= 7)
                        BuildingType.appendBuildCost(context, sb, BuildingType.HIVE);
                    BuildingType.appendBuildCost(context, sb, BuildingType.CAMP);
                    BuildingType.appendBuildCost(context, sb, BuildingType.RAFT);
                    if (level >= 3)
                        BuildingType.appendBuildCost(context, sb, BuildingType.QUARRY);

                    sb.append("\n\n");

                    start = sb.length();
                    sb.append(getString(R.string.helpCostSpecTitle));
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Specialisations are passed by numeric id in display order, not numeric
                    // order. Ids 1, 5, 8 and 4 are always listed and the rest appear once level
                    // reaches their threshold.
                    BuildingSpecialization.appendBuildCost(context, sb, 1);
                    if (level >= 1)
                        BuildingSpecialization.appendBuildCost(context, sb, 9);
                    if (level >= 1)
                        BuildingSpecialization.appendBuildCost(context, sb, 3);
                    if (level >= 2)
                        BuildingSpecialization.appendBuildCost(context, sb, 7);
                    if (level >= 3)
                        BuildingSpecialization.appendBuildCost(context, sb, 10);
                    if (level >= 3)
                        BuildingSpecialization.appendBuildCost(context, sb, 11);
                    if (level >= 4)
                        BuildingSpecialization.appendBuildCost(context, sb, 2);
                    if (level >= 5)
                        BuildingSpecialization.appendBuildCost(context, sb, 20);
                    if (level >= 5)
                        BuildingSpecialization.appendBuildCost(context, sb, 15);
                    if (level >= 6)
                        BuildingSpecialization.appendBuildCost(context, sb, 16);
                    if (level >= 6)
                        BuildingSpecialization.appendBuildCost(context, sb, 17);
                    if (level >= 7)
                        BuildingSpecialization.appendBuildCost(context, sb, 21);
                    if (level >= 8)
                        BuildingSpecialization.appendBuildCost(context, sb, 18);
                    if (level >= 9)
                        BuildingSpecialization.appendBuildCost(context, sb, 23);
                    if (level >= 10)
                        BuildingSpecialization.appendBuildCost(context, sb, 19);
                    if (level >= 11)
                        BuildingSpecialization.appendBuildCost(context, sb, 22);
                    BuildingSpecialization.appendBuildCost(context, sb, 5);
                    BuildingSpecialization.appendBuildCost(context, sb, 8);
                    BuildingSpecialization.appendBuildCost(context, sb, 4);
                    if (level >= 1)
                        BuildingSpecialization.appendBuildCost(context, sb, 6);
                    if (level >= 3)
                        BuildingSpecialization.appendBuildCost(context, sb, 14);
                    if (level >= 10)
                        BuildingSpecialization.appendBuildCost(context, sb, 12);

                    return sb;
                }

            // Numbers below TECH_LEVEL_UP that matched no topic, and all level pages, end up here.
            default:
                if (ep >= HelpFragment.TECH_LEVEL_UP) {
                    // Level offsets 0 to 11 have their own pages listing what that level adds.
                    switch (ep - HelpFragment.TECH_LEVEL_UP) {
                        case 0:
                            sb.append(getString(R.string.helpNewVillageType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.WOODEN);
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 1);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideType));
                            sb.append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.CAMP);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideSpec));
                            // Each of the three ids gets its info wrapped in newlines, giving a
                            // blank line between entries.
                            for (int id: new int[]{5, 4, 8}) {
                                sb.append("\n");
                                BuildingSpecialization.appendInfo(context, sb, id);
                                sb.append("\n");
                            }
                            return sb;
                        case 1:
                            sb.append(getString(R.string.helpNewResource)).append("\n");
                            ImageUtil.addImage(context, sb, Resource.getImage(Resource.FLAX), 24);
                            sb.append(Resource.getName(getContext(), Resource.FLAX));
                            sb.append("\n\n");
                            sb.append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 9);
                            sb.append("\n\n");
                            BuildingSpecialization.appendInfo(context, sb, 3);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideType));
                            sb.append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.RAFT);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideSpec));
                            sb.append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 6);
                            return sb;
                        case 2:
                            sb.append(getString(R.string.helpNewVillageType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.FIELD);
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 7);
                            sb.append("\n").append(getString(R.string.helpFieldHint));
                            return sb;
                        case 3:
                            sb.append(getString(R.string.helpNewResource)).append("\n");
                            ImageUtil.addImage(context, sb, Resource.getImage(Resource.IRON_ORE), 24);
                            sb.append(Resource.getName(getContext(), Resource.IRON_ORE));
                            sb.append("\n\n");
                            sb.append(getString(R.string.helpNewVillageType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.STONE);
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 10);
                            sb.append("\n\n");
                            BuildingSpecialization.appendInfo(context, sb, 11);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.QUARRY);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 14);
                            return sb;
                        case 4:
                            sb.append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 2);
                            return sb;
                        case 5:
                            // Levels 5 and 6 both open with the same slow-attract text, formatted
                            // with the same argument.
                            sb.append(getString(R.string.helpSlowAttract, 100));
                            sb.append("\n\n").append(getString(R.string.helpNewVillageType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.SHIP);
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 15);
                            sb.append("\n\n");
                            BuildingSpecialization.appendInfo(context, sb, 20);
                            return sb;
                        case 6:
                            sb.append(getString(R.string.helpSlowAttract, 100));
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 16);
                            sb.append("\n\n");
                            BuildingSpecialization.appendInfo(context, sb, 17);
                            return sb;
                        case 7:
                            sb.append(getString(R.string.helpNewVillageType)).append("\n");
                            BuildingType.appendInfo(context, sb, BuildingType.HIVE);
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 21);
                            return sb;
                        case 8:
                            sb.append(getString(R.string.helpNewResource)).append("\n");
                            ImageUtil.addImage(context, sb, Resource.getImage(Resource.INCENSE_HERBS), 24);
                            sb.append(Resource.getName(getContext(), Resource.INCENSE_HERBS));
                            sb.append("\n\n").append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 18);
                            return sb;
                        case 9:
                            sb.append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 23);
                            return sb;
                        case 10:
                            sb.append(getString(R.string.helpNewResource)).append("\n");
                            ImageUtil.addImage(context, sb, Resource.getImage(Resource.SAND), 24);
                            sb.append(Resource.getName(getContext(), Resource.SAND));
                            sb.append("\n\n");
                            sb.append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 19);
                            sb.append("\n\n").append(getString(R.string.helpNewOutsideSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 12);
                            return sb;
                        case 11:
                            sb.append(getString(R.string.helpNewVillageSpec)).append("\n");
                            BuildingSpecialization.appendInfo(context, sb, 22);
                            return sb;
                    }

                    // Levels above 11, pages 112 and up, share one generic level-up text.
                    return sb.append(getString(R.string.helpLevelUpGeneric));
                }
                else {
                    // Unknown topic ids below TECH_LEVEL_UP show a plain message carrying the
                    // number, like the title.
                    return getString(R.string.generalUnknownN, ep);
                }

        }
    }

}
