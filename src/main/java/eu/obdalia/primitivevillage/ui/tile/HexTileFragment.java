/*
 * Shows one selected map tile as a dialog and carries out the actions the player starts from it:
 * collecting wild resources, placing, expanding, specializing, improving and removing a building,
 * assigning workers, growing the village onto the tile, moving the center and scrolling the map to
 * it. The tile comes from the activity-scoped HexTileViewModel, and all game state goes through
 * the World held by the Db singleton. Each action changes the World, usually records an Event, and
 * then calls Db.setUpdated, whose observer in turn redraws the dialog through update. A
 * self-reposting Runnable calls update(false) every 500 ms between onResume and onPause, so
 * occupation countdowns and range warnings stay current. update redraws the whole layout only when
 * forced or when a warning appears or disappears.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.PVBilling;
import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.ResourceAdapter;
import eu.obdalia.primitivevillage.ui.buildings.BuildingsFragment;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.help.HelpViewModel;
import eu.obdalia.primitivevillage.ui.map.MapFragment;
import eu.obdalia.primitivevillage.ui.map.MapViewModel;

import java.util.ArrayList;

// Dialog for the information about one map tile. The viewmodel has the selected tile.
// As the status (buildable, forest, gathering) for each tile may change over time, this Dialog has an update function that is run periodically.
public class HexTileFragment extends PVDialog implements ResourceAdapter.ResourceButtonClickListener {

    /**
     * Root view of the inflated layout, also used as the anchor for the confirmation Snackbars
     * shown before a removal.
     */
    View root;
    ImageView imageView;
    TextView rangeWarning;
    TextView occupiedWarning;
    View resourceGroup;
    View makeVillageGroup;
    View buildingStartedGroup;
    View buildingAllowWorkersGroup;
    View buildingSpecializedGroup;
    View buildGroup;
    Button  buildButton;
    TextView buildNote;
    TextView terrainInfo;
    TextView villageDistInfo;
    ResourceAdapter resourceAdapter;
    TextView buildingName;
    TextView buildingSize;
    Button buildingExpandButton;
    Button buildingSelectSpecButton;
    TextView buildingSpecInfo;
    Button buildingSpecButton;
    TextView buildingProdInfo;
    Button buildingMoreButton;
    TextView buildingPerfInfo;
    Button performanceImproveButton;
    Button makeVillageButton;
    Button centerButton;
    Button scrollMapButton;
    Button buildingRemoveButton;
    Button buildingRemoveSpecButton;

    ImageView workerImg;
    TextView workerAmountView;
    Button workerAddButton;
    Button workerRemoveButton;
    View buildingMoreView;

    /**
     * Warning text colors read from resources in onCreateView; the cost lines pick one of the two
     * depending on dark mode and on whether the buttons are enabled.
     */
    static int brightWarningColor;
    static int darkWarningColor;
    /**
     * Backing list shared with resourceAdapter; updateResources clears and refills it in place, so
     * the adapter must keep this same instance.
     */
    ArrayList<Resource> resourceList = new ArrayList<>();
    /**
     * Purchase flags read once in onCreateView; the planner lets some building actions run while
     * out of range, and the center flag shows the center button on village tiles.
     */
    boolean hasBoughtPlanner = false;
    boolean hasBoughtCenter = false;
    /**
     * Hold true when the occupied or range warning was absent at the last full redraw;
     * update(false) compares them with the current state to decide whether a full redraw is
     * needed.
     */
    boolean lastOccupied;
    boolean lastInRange;
    boolean firstUpdateDone;
    int animationCounter = 0;
    /**
     * Drives the periodic refresh: the Runnable calls updateAnimations and reposts itself after
     * 500 ms, so it runs until onPause removes it.
     */
    Handler animationHandler = new Handler();
    final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            updateAnimations(animationCounter++);
            animationHandler.postDelayed(this, 500);
        }
    };
    private HexTileViewModel mViewModel;

    public static HexTileFragment newInstance() {
        return new HexTileFragment();
    }  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity so the map or list that picked the tile and this dialog read the
        // same selection.
        mViewModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class);

        // Billing
        PVBilling billing = Db.getInstance().getBilling(getContext());
        // Looked up only here, so a purchase made while the dialog is open shows only after the
        // view is rebuilt.
        hasBoughtCenter = billing.hasBought("feat_center1");
        hasBoughtPlanner = billing.hasBought("feat_planner1");

        brightWarningColor = ContextCompat.getColor(getContext(), R.color.warning_bright);
        darkWarningColor = ContextCompat.getColor(getContext(), R.color.warning_dark);
        root = inflater.inflate(R.layout.hex_tile_fragment, container, false);
        imageView = root.findViewById(R.id.hexTileImage);
        root.findViewById(R.id.hexTileClose).setOnClickListener(v -> dismiss());
        rangeWarning = root.findViewById(R.id.hexTileRangeWarning);
        occupiedWarning = root.findViewById(R.id.hexTileOccupiedWarning);

        RecyclerView resourcesView = root.findViewById(R.id.hexTileResourceList);
        resourcesView.setLayoutManager(new LinearLayoutManager(getContext()));
        resourceAdapter = new ResourceAdapter(getActivity(), resourceList, ResourceAdapter.ListType.TILE);
        resourceAdapter.setButtonClickListener(this);
        resourcesView.setAdapter(resourceAdapter);

        resourceGroup = root.findViewById(R.id.hexTileResourceGroup);
        buildButton = root.findViewById(R.id.hexTileBuildButton);
        buildNote = root.findViewById(R.id.hexTileBuildWarning);
        buildGroup = root.findViewById(R.id.hexTileBuildGroup);
        terrainInfo = root.findViewById(R.id.hexTileTerrain);
        villageDistInfo = root.findViewById(R.id.hexTileVillageDist);

        buildingName = root.findViewById(R.id.hexTileBuildingName);
        buildingSize = root.findViewById(R.id.hexTileBuildingSize);
        buildingExpandButton = root.findViewById(R.id.hexTileBuildingExpandButton);
        buildingSelectSpecButton = root.findViewById(R.id.hexTileBuildingSelectSpecButton);
        buildingSpecInfo = root.findViewById(R.id.hexTileBuildingSpecInfo);
        buildingSpecButton = root.findViewById(R.id.hexTileBuildingSpecButton);
        buildingProdInfo = root.findViewById(R.id.hexTileBuildingProdInfo);
        buildingMoreButton = root.findViewById(R.id.hexTileBuildingMoreButton);
        buildingPerfInfo = root.findViewById(R.id.hexTileBuildingPerfInfo);
        performanceImproveButton = root.findViewById(R.id.hexTileBuildingPerfButton);
        makeVillageGroup = root.findViewById(R.id.hexTileMakeVillageGroup);
        makeVillageButton = root.findViewById(R.id.hexTileMakeVillageButton);
        centerButton = root.findViewById(R.id.hexTileCenter);
        scrollMapButton = root.findViewById(R.id.hexTileScrollMap);
        buildingRemoveButton = root.findViewById(R.id.hexTileBuildingRemoveButton);
        buildingRemoveSpecButton = root.findViewById(R.id.hexTileBuildingSpecRemoveButton);
        workerImg = root.findViewById(R.id.hexTileBuildingPeopleWorkingImg);
        workerAmountView = root.findViewById(R.id.hexTileBuildingPeopleWorkingText);
        workerAddButton = root.findViewById(R.id.hexTileBuildingPeopleWorkingPlus);
        workerRemoveButton = root.findViewById(R.id.hexTileBuildingPeopleWorkingMinus);
        buildingMoreView = root.findViewById(R.id.hexTileBuildingMoreView);
        buildingStartedGroup = root.findViewById(R.id.hexTileBuildingStartedGroup);
        buildingSpecializedGroup = root.findViewById(R.id.hexTileBuildingSpecializedGroup);
        buildingAllowWorkersGroup = root.findViewById(R.id.hexTileBuildingAllowWorkersGroup);

        makeVillageButton.setOnClickListener(v -> makeVillage());
        workerAddButton.setOnClickListener(v -> workerAdd());
        workerRemoveButton.setOnClickListener(v -> workerRemove());
        buildButton.setOnClickListener(v -> buildButtonClick());
        buildingExpandButton.setOnClickListener(v -> buildingExpandButtonClick());
        buildingSelectSpecButton.setOnClickListener(v -> buildingSelectSpecButtonClick());
        buildingSpecButton.setOnClickListener(v -> buildingSpecButtonClick());
        buildingRemoveSpecButton.setOnClickListener(v -> buildingRemoveSpecButtonClick());
        buildingRemoveButton.setOnClickListener(v -> buildingRemoveButtonClick());
        buildingMoreButton.setOnClickListener(v -> {
            buildingMoreView.setVisibility(buildingMoreView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        // A new tile selection or any game-state change forces a full redraw, because the whole
        // content may differ.
        mViewModel.getHexCoord().observe(getViewLifecycleOwner(), (xy) -> {
            update(true);
        });

        Db.getInstance().getUpdated().observe(getViewLifecycleOwner(), (ts) -> {
            update(true);
        });
        // A location change only affects the range warning, so update(false) redraws fully only if
        // that warning appeared or disappeared.
        PVLocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), location -> {
            update(false);
        });

        performanceImproveButton.setOnClickListener(v -> performanceImprove());
        centerButton.setOnClickListener(v -> setCenter());
        scrollMapButton.setOnClickListener(v -> scrollMap());
        return root;
    }

    /**
     * Assigns one idle worker to the tile's building; nothing changes when there is no building or
     * no idle worker, and an unreachable tile only produces a message. Buildings with a bonus on
     * others make the World recompute bonus production so the neighbours' output follows the new
     * worker count.
     */
    void workerAdd() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        World world = Db.getInstance().getWorld();
        if (building != null && world.hasIdleWorkers()) {
            if (tile.isReachableFromVillage()) {
                building.addWorker();
                if (building.getBonusOnOther() != null) {
                    world.calcBonusProduction();
                }
                world.addEvent(new Event(Event.BUILDING_ASSIGN_WORKERS).setTile(tile).setBuilding(building));
            } else {
                MessageQueue.addMessage(new Message(getString(R.string.areaDistUnreachable), -1));
            }
        }
        update(true);
        Db.getInstance().setUpdated();
    }

    /**
     * Takes one worker off the building and, like workerAdd, recomputes bonus production when the
     * building affects others and logs the assignment event.
     */
    void workerRemove() {
        HexTile tile = mViewModel.getSelectedHexTile();
        World world = Db.getInstance().getWorld();
        Building building = tile.getBuilding();
        if (building != null) {
            building.removeWorker();
            if (building.getBonusOnOther() != null) {
                world.calcBonusProduction();
            }
            world.addEvent(new Event(Event.BUILDING_ASSIGN_WORKERS).setTile(tile).setBuilding(building));
            update(true);
        }
        Db.getInstance().setUpdated();
    }

    /**
     * Opens the building-type chooser only for an empty tile; the tag lookup stops a second tap
     * from stacking a second chooser dialog.
     */
    void buildButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        if (building == null && getChildFragmentManager().findFragmentByTag(SelectBuildingTypeFragment.class.getName()) == null) {
            SelectBuildingTypeFragment.newInstance().show(getChildFragmentManager(), SelectBuildingTypeFragment.class.getName());
        }
    }

    /**
     * Pays one expansion step from the user or village inventory, advances the building and marks
     * the tile occupied. Without a building or without a further expansion cost nothing happens;
     * when the resources are short only a message is shown.
     */
    void buildingExpandButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        if (building == null) {
            return;
        }
        Resource costRes = building.getExpandCost();
        if (costRes == null) {
            return;
        }
        World world = Db.getInstance().getWorld();
        boolean hasResource = world.removeFromUserOrVillageInventory(costRes);
        if (hasResource) {
            // The size is read before expand() so the occupation time matches the step just paid
            // for; for example a building at size 1 occupies the tile for the time of size 1 even
            // if expand() raises it to 2.
            int size = building.getSize();
            boolean complete = building.expand();
            if (complete) {
                world.addEvent(new Event(Event.BUILDING_EXPAND_DONE).setTile(tile).setBuilding(building));
                Db.getInstance().setUpdated();
            } else {
                world.addEvent(new Event(Event.BUILDING_EXPAND).setTile(tile).setBuilding(building));
            }
            tile.setOccupiedForMS(building.getOccupiedMSAtSize(size));
        } else {
            MessageQueue.addMessage(new Message(getString(R.string.generalMissingResources), -1));
        }
        Db.getInstance().setUpdated();
    }

    /**
     * Opens the specialization chooser only when the building allows one and none is chosen or
     * started yet; the tag check stops duplicate dialogs.
     */
    void buildingSelectSpecButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        if (building != null && building.mayBeSpecialized(getContext()) && !building.hasSpecialization() && !building.hasStartedSpecialization()) {
            if (getChildFragmentManager().findFragmentByTag(SelectBuildingSpecFragment.class.getName()) == null) {
                SelectBuildingSpecFragment.newInstance().show(getChildFragmentManager(), SelectBuildingSpecFragment.class.getName());
            }
        }
    }

    /**
     * Pays for and advances a specialization that was already chosen through the chooser. A
     * finished specialization logs a done event, otherwise the event carries the wanted
     * specialization. The occupation uses the time of one size below the current one, matching the
     * time shown on the button in updateBuilding.
     */
    void buildingSpecButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        if (building != null && building.mayBeSpecialized(getContext()) && !building.hasSpecialization() && building.hasStartedSpecialization()) {
            World world = Db.getInstance().getWorld();
            boolean hasResource = world.removeFromUserOrVillageInventory(building.getSpecializeCost());
            if (hasResource) {
                boolean complete = building.specialize();
                if (complete) {
                    world.addEvent(new Event(Event.BUILDING_SPECIALIZE_DONE).setTile(tile).setBuilding(building));
                } else {
                    world.addEvent(new Event(Event.BUILDING_SPECIALIZE).setTile(tile).setBuilding(building, building.getWantedSpecialization()));
                }
                tile.setOccupiedForMS(building.getOccupiedMSAtSize(building.getSize() - 1));
                Db.getInstance().setUpdated();
            } else {
                MessageQueue.addMessage(new Message(getString(R.string.generalMissingResources), -1));
            }
        }
    }

    // Update the dialog. Depending on the tile type, the content of dialog shall differ.
    // Options
    // 1. The tile has a occupation warning and no building
    // 2. The tile has a occupation warning and a building
    // 3. The tile has no warnings and no building
    // 4. The tile has no warnings and a building
    // The buttons are available always, unless there is an occupation warning.
    void update(boolean force) {
        // A null selection leaves the dialog as it is; this can happen when an observer fires
        // before a tile is chosen.
        HexTile tile = mViewModel.getSelectedHexTile();
        World world = Db.getInstance().getWorld();
        if (tile == null) {
            return;
        }

        // Warning messages about the range and about a reason that the tile is occupied. Null means no warning.
        CharSequence inRangeWarning = PVLocationSingleton.getInstance().getInRangeWarning(tile.getTileCenter(Db.getInstance().getWorld().getCenter().getValue()));
        CharSequence occupiedWarning = tile.getOccupiedWarning(getContext());
        // The warning texts are set before the early return, so countdown text inside them
        // refreshes on every periodic tick even when no full redraw follows.
        rangeWarning.setText(inRangeWarning);
        this.occupiedWarning.setText(occupiedWarning); // Null becomes empty

        // Check if we need an update by checking if a warning has changed
        if (!force && lastOccupied == (occupiedWarning == null) && lastInRange == (inRangeWarning == null)) {
            return;
        }
        lastOccupied = occupiedWarning == null;
        lastInRange = inRangeWarning == null;

        // Enable and move the center button logic
        if (hasBoughtCenter && tile.isVillage()) {
            centerButton.setVisibility(View.VISIBLE);
            LatLng userPos = PVLocationSingleton.getInstance().getUserLatLng();
            LatLng center = world.getCenter().getValue();
            if (userPos != null && center != null) {
                XY orig = world.getClosestTileCoord(GeoUtil.lngToX(userPos.longitude, center), GeoUtil.latToY(userPos.latitude, center));
                centerButton.setEnabled(tile.getHexCoord().equals(orig));
            } else {
                centerButton.setEnabled(false);
            }
        } else {
            centerButton.setVisibility(View.GONE);
        }

        // Update general tile information
        terrainInfo.setText(tile.getTerrainName(getContext()));
        villageDistInfo.setText(tile.getVillageDistanceInfo(getContext()));
        imageView.setImageBitmap(tile.getDialogImage(getContext()));

        // updateBuilding reads the range state from this visibility, so these visibilities must be
        // set before updateBuilding is called.
        rangeWarning.setVisibility((inRangeWarning == null) ? View.GONE : View.VISIBLE);
        this.occupiedWarning.setVisibility((occupiedWarning == null) ? View.GONE : View.VISIBLE);
        // Buttons that act on the tile are enabled only when the user is in range and the tile is
        // not busy with an earlier task.
        boolean inRangeUnoccupied = inRangeWarning == null && occupiedWarning == null;

        if (tile.isVillage()) {
            resourceGroup.setVisibility(View.GONE);
        } else {
            updateResources(tile, inRangeUnoccupied);
            resourceGroup.setVisibility(View.VISIBLE);
        }

        updateBuilding(tile, inRangeUnoccupied);

        // Village expand button
        if (world.mayExpandVillage() && tile.getVillageDistance() == 1 && tile.okTypeForVillage()) {
            makeVillageGroup.setVisibility(View.VISIBLE);
            makeVillageButton.setEnabled((inRangeWarning == null));
        } else {
            makeVillageGroup.setVisibility(View.GONE);
        }

        firstUpdateDone = true;
    }

    /**
     * Resource buttons act through this dialog only on tiles without a building; with a building
     * the listener is removed so the list only shows what the tile could produce.
     */
    void updateResources(HexTile tile, boolean enableButtons) {
        resourceAdapter.setButtonClickListener((tile.getBuilding() == null) ? this : null);
        resourceList.clear();
        Resource[] resources = tile.getPossibleResourceProd();
        if (resources != null) {
            for(Resource res:resources) {
                resourceList.add(res);
            }
        }
        resourceAdapter.setButtonsEnabled(enableButtons);
        resourceAdapter.notifyDataSetChanged();
    }

    /**
     * Sets each building widget's visibility, text and enabled state for the tile, either for an
     * existing building or for an empty tile. Range is read from the range warning's visibility
     * set earlier in update, and enableButtons combines range and occupation.
     */
    void updateBuilding(HexTile tile, boolean enableButtons) {
        World world = Db.getInstance().getWorld();
        Building building = tile.getBuilding();
        boolean inRange = rangeWarning.getVisibility() != View.VISIBLE;

        if (building != null) {
            buildGroup.setVisibility(View.GONE);
            buildNote.setVisibility(View.GONE);
            buildingStartedGroup.setVisibility(View.VISIBLE);
            buildingName.setText(building.getTypeName(getContext()));
            buildingSize.setText(getString(R.string.areaBuildingSize, building.getSizeName(getContext())));

            Resource costRes = building.getExpandCost();
            if (costRes == null) {
                buildingExpandButton.setVisibility(View.GONE);
            } else {
                buildingExpandButton.setVisibility(View.VISIBLE);
                // Builds the two-line label: the action name and progress on the first line, then
                // a smaller second line with stored/needed amount, the resource image and the
                // occupation time of the step.
                SpannableStringBuilder ss = new SpannableStringBuilder(getString(building.isBuilt() ? R.string.areaBuildingExpand : R.string.areaBuildingBuild));
                ss.append(" ").append(building.getExpandProgressText(getContext()));
                int esL = ss.length();
                ss.append("\n");
                int satL = ss.length();
                double storage = world.getUserAndVillageInventoryResourceAmount(costRes.getType());
                // The format arguments are swapped by index so the stored amount comes first; for
                // example cost 5 with 3 in storage prints 3/5 followed by the symbol.
                ss.append(String.format("%2$d/%1$d\u2A2F", costRes.getAmountInt(),  (int)storage));
                if (!world.hasInUserOrVillageInventory(costRes)) {
                    // The XOR picks the color: dark mode with enabled buttons gives the dark
                    // warning color, light mode with enabled buttons the bright one, and disabled
                    // buttons reverse both cases.
                    ss.setSpan(new ForegroundColorSpan(ImageUtil.usingDarkMode(getContext()) ^ enableButtons ? brightWarningColor : darkWarningColor), satL, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                ImageUtil.addImage(getContext(), ss, costRes.getImage(), 18);
                ss.append(" ").append(Util.formatShortTime(getContext(), building.getOccupiedMSAtSize(building.getSize()), true));
                // The smaller size starts after the first line, so only the cost line and time are
                // shrunk.
                ss.setSpan(new RelativeSizeSpan(0.7f), esL, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                buildingExpandButton.setText(ss);
                buildingExpandButton.setVisibility(View.VISIBLE);
                buildingExpandButton.setEnabled(enableButtons);
            }
            buildingRemoveButton.setVisibility(View.VISIBLE);
            // Out of range, the planner purchase still allows removing a building that has no size
            // and no expansion progress; the specialization removal follows the same rule with
            // specialization level and progress.
            buildingRemoveButton.setEnabled(inRange || (hasBoughtPlanner && building.getSize() == 0 && building.getExpandProgress() == 0));
            buildingRemoveSpecButton.setEnabled(inRange || (hasBoughtPlanner && building.getSpecialization() == 0 && building.getSpecializationProgress() == 0));

            // Specialization widgets appear only for a finished building type that allows a
            // specialization, in one of three states: specialized, started, or not chosen yet.
            if (building.isBuilt() && building.mayBeSpecialized(getContext())) {
                buildingSpecInfo.setText(building.getSpecializationInfo(getContext()));
                buildingProdInfo.setText(building.getProductionText(getContext()));

                if (building.hasSpecialization()) {
                    buildingSelectSpecButton.setVisibility(View.GONE);
                    buildingSpecInfo.setVisibility(View.VISIBLE);
                    buildingSpecButton.setVisibility(View.GONE);
                    buildingSpecializedGroup.setVisibility(View.VISIBLE);
                    buildingRemoveSpecButton.setVisibility(View.VISIBLE);

                    // A positive bonus uses the string that shows both base performance and bonus;
                    // otherwise only the performance is shown.
                    int perf = building.getPerformance();
                    if (building.getPerformanceBonus() > 0) {
                        buildingPerfInfo.setText(getString(R.string.areaBuildingPerfBonus, perf, building.getPerformanceBonus()));
                    } else {
                        buildingPerfInfo.setText(getString(R.string.areaBuildingPerf, perf));
                    }
                    SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.areaBuildingImprove));
                    int satL = ss.length();
                    ss.append("\n").append(Util.formatShortTime(getContext(), building.getImproveTime(), true));
                    ss.setSpan(new RelativeSizeSpan(0.7f), satL, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    performanceImproveButton.setText(ss);
                    performanceImproveButton.setEnabled(enableButtons);

                } else if (building.hasStartedSpecialization()){
                    buildingSelectSpecButton.setVisibility(View.GONE);
                    buildingSpecInfo.setVisibility(View.VISIBLE);
                    buildingSpecButton.setVisibility(View.VISIBLE);
                    buildingSpecializedGroup.setVisibility(View.GONE);

                    // Same cost label layout as the expand button, with a slightly smaller image;
                    // the shrinking span here starts after the first line.
                    Resource costSpec = building.getSpecializeCost();
                    SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.areaBuildingSpecialize))
                            .append(" ").append(building.getSpecializeProgressText(getContext()));
                    int satL = ss.length();
                    ss.append("\n");
                    int esL = ss.length();
                    double storage = world.getUserAndVillageInventoryResourceAmount(costSpec.getType());
                    ss.append(String.format("%2$d/%1$d\u2A2F", costSpec.getAmountInt(), (int)storage));
                    if (!world.hasInUserOrVillageInventory(costSpec)) {
                        ss.setSpan(new ForegroundColorSpan(ImageUtil.usingDarkMode(getContext()) ^ enableButtons ? brightWarningColor : darkWarningColor), esL, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    ImageUtil.addImage(getContext(), ss, costSpec.getImage(), 16);
                    ss.append(" ").append(Util.formatShortTime(getContext(), building.getOccupiedMSAtSize(building.getSize() - 1), true));
                    ss.setSpan(new RelativeSizeSpan(0.7f), satL, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    buildingSpecButton.setText(ss);
                    buildingSpecButton.setEnabled(enableButtons);
                    buildingRemoveSpecButton.setVisibility(View.VISIBLE);
                } else {
                    buildingSelectSpecButton.setVisibility(View.VISIBLE);
                    // Choosing a specialization costs nothing yet, so only range or the planner
                    // purchase is needed, not the busy state.
                    buildingSelectSpecButton.setEnabled(inRange || hasBoughtPlanner);
                    buildingSpecInfo.setVisibility(View.GONE);
                    buildingSpecButton.setVisibility(View.GONE);
                    buildingSpecializedGroup.setVisibility(View.GONE);
                    buildingRemoveSpecButton.setVisibility(View.GONE);
                }
            } else {
                buildingSelectSpecButton.setVisibility(View.GONE);
                buildingSpecInfo.setVisibility(View.GONE);
                buildingSpecButton.setVisibility(View.GONE);
                buildingSpecializedGroup.setVisibility(View.GONE);
                buildingRemoveSpecButton.setVisibility(View.GONE);
            }

            // Allow workers
            int allowedWorkers = building.getMaxWorkers();
            if (allowedWorkers > 0) {
                buildingAllowWorkersGroup.setVisibility(View.VISIBLE);
                boolean idleWorkers = world.hasIdleWorkers();
                int assignedWorkers = building.getWorkers();
                workerAmountView.setText(assignedWorkers + "/" + allowedWorkers);

                workerAddButton.setEnabled(assignedWorkers < allowedWorkers && idleWorkers);
                workerRemoveButton.setEnabled(assignedWorkers > 0);
            } else {
                buildingAllowWorkersGroup.setVisibility(View.GONE);
            }


            // The more button depends on the center button visibility set earlier in update, so
            // this must run after the center button logic.
            buildingMoreButton.setVisibility((buildingRemoveButton.getVisibility() == View.VISIBLE ||
                    buildingRemoveSpecButton.getVisibility() == View.VISIBLE ||
                    centerButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        } else {
            buildGroup.setVisibility(View.VISIBLE);
            // The hint is shown only for wilderness tiles that can produce something, where
            // collecting and building compete for the tile.
            buildNote.setVisibility((!tile.isVillage() && tile.hasAnyResourceProd()) ? View.VISIBLE : View.GONE);
            buildingStartedGroup.setVisibility(View.GONE);
            buildingExpandButton.setVisibility(View.GONE);
            buildingSelectSpecButton.setVisibility(View.GONE);
            buildingSpecInfo.setVisibility(View.GONE);
            buildingSpecButton.setVisibility(View.GONE);
            buildingSpecializedGroup.setVisibility(View.GONE);
            buildingAllowWorkersGroup.setVisibility(View.GONE);
            buildingMoreView.setVisibility(View.GONE);

            // Opening the building chooser needs range or the planner purchase, not a free tile.
            buildButton.setEnabled(inRange || hasBoughtPlanner);
        }
    }

    // Update the anims
    void updateAnimations(int counter) {
        // Runs on the periodic tick; the non-forced update only rebuilds the layout when a warning
        // changes state.
        update(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the 500 ms refresh loop while the dialog is visible; onPause removes the callback
        // so no refresh reaches a paused dialog.
        animationHandler.postDelayed(animationRunnable, 500);
        firstUpdateDone = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        animationHandler.removeCallbacks(animationRunnable);
    }

    @Override
    public void onResourceButtonClick(View view, Resource resource) {
        // A null resource is ignored. After a successful collect the World may drop the load at
        // the village when the user is close to it.
        if (resource == null) return;
        boolean collected = collect(resource);
        if (collected) {
            Db.getInstance().getWorld().autoDropAtVillageIfNear(this);
        }
    }

    // User collects the wilderness resource
    boolean collect(Resource resource) {
        HexTile tile = mViewModel.getSelectedHexTile();
        World world = Db.getInstance().getWorld();
        Resource[] resImg = Resource.natureResourceToCollectedForm(resource.getType());
        // Check inventory space
        if (!world.hasInventorySpaceFor(resImg)) {
            MessageQueue.addMessage(new Message(getString(R.string.generalCarryToMuch), -1));
            return false;
        }

        world.addToInventory(resImg);

        // Mark time-on-task
        tile.setOccupiedForMS(resource.getCollectTime());
        Db.getInstance().setUpdated();
        return true;
    } // collect

    /**
     * Blocks removal when the village would have more people than homes without this building.
     * Example: population 10, total housing 12, building houses 3, so 10 > 12 - 3 and removal is
     * refused with a message.
     */
    boolean mayRemoveBuilding(Building building) {
        // Does it hold any people?
        double holdPersons = building.holdPeople();
        if (holdPersons > 0) {
            // Would removing the building cause homeless persons?
            World world = Db.getInstance().getWorld();
            double maxHome = world.getVillageTotalHousing();
            if (world.getVillagePopulation() > maxHome - holdPersons) {
                MessageQueue.addMessage(new Message(getString(R.string.areaBuildingRemoveBlockingHouse), -1)); // No, so message and abort
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the specialization only for a building type that allows one, after the housing
     * check. A finished specialization asks for confirmation through a Snackbar action, while one
     * still in progress is removed at once.
     */
    void buildingRemoveSpecButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();

        if (building == null || !building.mayBeSpecialized(getContext())) {
            return;
        }

        // Does it hold any people?
        boolean mayRemove = mayRemoveBuilding(building);
        if (!mayRemove) {
            // That call adds a message
            return;
        }

        if (building.hasSpecialization()) {
            // A current specialization, warn
            Snackbar.make(root, R.string.areaBuildingRemoveSpecConfirm, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.areaBuildingRemoveSpecDo, view -> {
                        removeSpecialization(building);
                    })
                    .show();

        } else {
            // An unfinished specialization, no warning
            removeSpecialization(building);
        }
    }

    void removeSpecialization(Building building) {
        // The bonus flag and the event are taken before removeSpecialization, so they still
        // describe the building as it was.
        boolean isBonus = building.getBonusOnOther() != null;
        Event event = new Event(Event.BUILDING_REMOVE_SPECIALIZATION).setBuilding(building).setTile(building.getTile());
        building.removeSpecialization();

        World world = Db.getInstance().getWorld();
        if (isBonus) {
            world.calcBonusProduction();
        }

        world.addEvent(event);
        Db.getInstance().setUpdated();
    }

    /**
     * A building of size 0 is removed at once; a larger one needs the Snackbar action to confirm.
     * The housing check runs first in both cases.
     */
    void buildingRemoveButtonClick() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        if (building == null) {
            return;
        }

        // Does it hold any people?
        boolean mayRemove = mayRemoveBuilding(building);
        if (!mayRemove) {
            // That call adds a message
            return;
        }

        if (building.getSize() == 0) {
            // Unfinished building
            removeBuilding(building);

        } else {
            // A finished building, warn
            Snackbar.make(root, R.string.areaBuildingRemoveConfirm, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.areaBuildingRemoveDo, view -> {
                        removeBuilding(building);
                    })
                    .show();
        }
    }

    void removeBuilding(Building building) {
        // The bonus flag is read before the World removes the building, so bonus production is
        // recomputed when the removed building gave a bonus.
        boolean isBonus = building.getBonusOnOther() != null;
        World world = Db.getInstance().getWorld();
        world.removeBuilding(building);
        if (isBonus) {
            world.calcBonusProduction();
        }

        world.addEvent(new Event(Event.BUILDING_REMOVE).setBuilding(building).setTile(building.getTile()));
        Db.getInstance().setUpdated();
    }

    /**
     * Turns the selected tile into village land. A tile with a building only shows a tip, and
     * nothing happens when the World does not allow growth. The steps run in order: mark the tile,
     * drop its resource cache, recompute village size and distances from this tile, clear the
     * map's tile cache, then publish the change.
     */
    void makeVillage() {
        HexTile tile = mViewModel.getSelectedHexTile();
        if (tile.getBuilding() != null) {
            // Tip, building cannot be on a village tile
            MessageQueue.addMessage(new Message(getString(R.string.areaExpandVillageBuildingWarning), 0));
            return;
        }
        World world = Db.getInstance().getWorld();
        if (!world.mayExpandVillage()) {
            // Not allowed
            return;
        }

        // Kept to detect whether the larger village raised the tech level, which opens the
        // matching help episode and clears the area resource caches.
        int oldTechLevel = world.getTechLevel();

        tile.setVillage(true);

        // Reset the resource cache of the tile.
        tile.resetResourceCache();

        world.updateVillageSize();
        world.calcVillageDistance(tile.getHexCoord());

        // Locate the map and tell it to remove village level cache for its tiles.
        Fragment fp = getParentFragment();
        if (fp instanceof MapFragment) {
            ((MapFragment)fp).clearTileCache();
        }

        Db.getInstance().setUpdated();

        // New bonus tech level
        if (world.getTechLevel() > oldTechLevel) {
            FragmentManager fm = getParentFragmentManager();
            HelpViewModel helpModel = new ViewModelProvider(requireActivity()).get(HelpViewModel.class);
            // The help episode number is the new tech level offset by HelpFragment.TECH_LEVEL_UP.
            helpModel.setEpisode(world.getTechLevel() + HelpFragment.TECH_LEVEL_UP);
            HelpFragment.newInstance().show(fm, HelpFragment.class.getName());

            Db.getInstance().getWorld().clearAreaResourceCaches();
        }
    }

    /**
     * Improves the building's performance; the redraw and the update event happen only when
     * performanceImprove reports that it was done.
     */
    void performanceImprove() {
        HexTile tile = mViewModel.getSelectedHexTile();
        Building building = tile.getBuilding();
        boolean done = building.performanceImprove(getContext());
        if (done) {
            update(true);
            Db.getInstance().setUpdated();
        }
    }

    // Move the center bonus building
    void setCenter() {
        // Moves the center bonus to this tile; update only enables the button when the user stands
        // on this village tile.
        Db.getInstance().getWorld().setCenterArea(mViewModel.getSelectedHexTile().getHexCoord());
        MessageQueue.addMessage(new Message(getString(R.string.mapVillageCenterIsSet), -1));
    }

    // Scroll the map to this tile
    void scrollMap() {
        // Without a known world center no map position can be computed, so nothing happens.
        LatLng center = Db.getInstance().getWorld().getCenter().getValue();
        if (center == null) {
            return;
        }
        MapViewModel modelMap = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        modelMap.setScrollToPos(mViewModel.getSelectedHexTile().getTileCenter(center));

        // Close all this
        Fragment parentFragment = getParentFragment();
        dismiss();
        if (parentFragment instanceof BuildingsFragment) {
            ((BuildingsFragment)parentFragment).dismiss();
        }
    }
}
