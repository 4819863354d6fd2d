/*
 * Plays the game through the real screens: it taps tiles, menu bars and list rows by view id, then
 * checks the World held by the test base and the last entry of its event log. The woodcutters
 * helper opens the tile at (1,1) from the user marker, builds there, expands it twice and
 * specializes it twice, resting between steps because each step keeps the tile busy. It returns
 * the tile view, which stays open for the caller. The confirm helper finds a shown snackbar by its
 * text and taps its action. Several steps depend on sleeps and idles, so timings matter.
 */
package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.BuildingType;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.buildings.BuildingsFragment;
import eu.obdalia.primitivevillage.ui.inventory.InventoryFragment;
import eu.obdalia.primitivevillage.ui.map.UserMarkerFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;
import eu.obdalia.primitivevillage.ui.resource.ResourceFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.SelectBuildingSpecFragment;
import eu.obdalia.primitivevillage.ui.tile.SelectBuildingTypeFragment;
import eu.obdalia.primitivevillage.ui.village.VillageFragment;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Building, specializing, time passing and the village, inventory and buildings screens.
 * The village is at (0,0); (1,1) is taiga with pines.
 */
public class VillageJobsTest extends GameTestBase {

    @Test
    public void buildAndExpandPayTheCosts() throws Exception {
        MainActivity a = village();
        World w = world();
        // Setup: what a wooden house costs.
        w.addToVillageInventory(3, 1);
        w.addToVillageInventory(2, 2);
        stand(1, 1);
        stayInRange();

        // Tapping the village tile opens HexTileFragment, whose view is reused for every later
        // click in this test.
        tapTile(a, 0, 0);
        View tile = dialog(a, HexTileFragment.class).getView();
        click(tile, R.id.hexTileBuildButton);
        // Row 0 of the offered types is expected to be WOODEN, as the next assertion checks.
        click(row(dialog(a, SelectBuildingTypeFragment.class).getView(), R.id.buildingTypeList, 0), 0);
        Building house = w.getSeenTile(0, 0).getBuilding();
        assertEquals(BuildingType.WOODEN, house.getType());
        assertEquals(Event.BUILDING_START, last(w).getAction());

        click(tile, R.id.hexTileBuildingExpandButton);
        // The first expand step spends the single unit of resource 3 stocked above, leaving 0.
        assertEquals(0, w.getVillageInventoryResourceAmount(3), 0);
        assertEquals(Event.BUILDING_EXPAND, last(w).getAction());
        // While the step runs the tile is busy, so the expand button stays disabled until it ends.
        assertFalse(tile.findViewById(R.id.hexTileBuildingExpandButton).isEnabled());
        // A build step keeps the tile busy for ten seconds.
        Thread.sleep(10100);
        // Sleeping 100 ms past the ten seconds, then idling, leaves a margin so the next click
        // does not land while the tile still counts as busy.
        idle(600);
        click(tile, R.id.hexTileBuildingExpandButton);
        // The second step spends both units of resource 2 and completes size 1, so this house's
        // first size takes two paid steps.
        assertEquals(0, w.getVillageInventoryResourceAmount(2), 0);
        assertEquals(1, house.getSize());
        assertEquals(Event.BUILDING_EXPAND_DONE, last(w).getAction());
        // The size line is built the same way the screen builds it, from the house's own size
        // name.
        assertEquals(app.getString(R.string.areaBuildingSize, house.getSizeName(app)), text(tile, R.id.hexTileBuildingSize));

        // The next size asks for stones the village does not have.
        rest(0, 0);
        click(tile, R.id.hexTileBuildingExpandButton);
        assertTrue(messaged(R.string.generalMissingResources));
        // A failed payment starts nothing: expand progress stays at 0.
        assertEquals(0, house.getExpandProgress());
    }

    @Test
    public void specializeStaffImproveAndRemove() throws Exception {
        MainActivity a = village();
        World w = world();
        // With one villager there is exactly one worker to assign, which is why the plus button
        // disables at "1/1".
        w.addVillagers(1);
        View tile = woodcutters(a);
        Building camp = w.getSeenTile(1, 1).getBuilding();
        // Specialization 4 is woodcutters; the helper checks that title before choosing it.
        assertEquals(4, camp.getSpecialization());
        assertEquals(Event.BUILDING_SPECIALIZE_DONE, last(w).getAction());

        click(tile, R.id.hexTileBuildingPeopleWorkingPlus);
        assertEquals("1/1", text(tile, R.id.hexTileBuildingPeopleWorkingText));
        assertFalse(tile.findViewById(R.id.hexTileBuildingPeopleWorkingPlus).isEnabled());
        assertEquals(Event.BUILDING_ASSIGN_WORKERS, last(w).getAction());
        click(tile, R.id.hexTileBuildingPeopleWorkingMinus);
        assertEquals("0/1", text(tile, R.id.hexTileBuildingPeopleWorkingText));

        click(tile, R.id.hexTileBuildingPerfButton);
        // One press of the performance button shows 101 and then disables it.
        assertEquals(app.getString(R.string.areaBuildingPerf, 101), text(tile, R.id.hexTileBuildingPerfInfo));
        assertFalse(tile.findViewById(R.id.hexTileBuildingPerfButton).isEnabled());

        // Removing asks first; the log names the specialization that was removed.
        click(tile, R.id.hexTileBuildingMoreButton);
        click(tile, R.id.hexTileBuildingSpecRemoveButton);
        // The remove button alone changes nothing; the specialization only goes once the snackbar
        // is confirmed.
        assertEquals(4, camp.getSpecialization());
        confirm(tile, R.string.areaBuildingRemoveSpecConfirm);
        // 0 means the building has no specialization left.
        assertEquals(0, camp.getSpecialization());
        assertEquals(Event.BUILDING_REMOVE_SPECIALIZATION, last(w).getAction());
        assertTrue(last(w).getTitle(app).toString().contains(app.getString(R.string.buildingSpecWoodcutters)));

        click(tile, R.id.hexTileBuildingRemoveButton);
        confirm(tile, R.string.areaBuildingRemoveConfirm);
        assertNull(w.getSeenTile(1, 1).getBuilding());
        assertEquals(Event.BUILDING_REMOVE, last(w).getAction());
        // With the building gone, the same open tile view switches back to showing its build
        // group.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.hexTileBuildGroup).getVisibility());
    }

    @Test
    public void anHourAwayProducesEatsAndLogs() throws Exception {
        MainActivity a = village();
        World w = world();
        // Setup: three villagers and the two foods the village starts with.
        w.addVillagers(3);
        // One of the three villagers works as a woodcutter. The helper's setup spends all of
        // resource 2, as the next line checks, so any later amount was produced.
        click(woodcutters(a), R.id.hexTileBuildingPeopleWorkingPlus);
        assertEquals(0, w.getVillageInventoryResourceAmount(2), 0);

        // The app is left for an hour.
        w.debugModifyLastUpdated(-3600 * 1000);
        // Moving lastUpdated an hour back in milliseconds and then pausing and resuming the
        // activity makes the game catch up on the lost hour.
        controller.pause().resume();
        idle(200);
        assertTrue(w.getVillageInventoryResourceAmount(2) > 0.5);
        // Within the hour the starting food (resource 5) is used up.
        assertEquals(0, w.getVillageInventoryResourceAmount(5), 0);
        assertEquals(2, w.getVillagePopulation());
        assertEquals(Event.POPULATION_DECREASE, last(w).getAction());
        // The famine leaves two villagers, and the logged event records that population.
        assertEquals(2, last(w).getVillagePopulation());
    }

    @Test
    public void villageScreenShowsNumbersRenamesAndVillagers() throws Exception {
        MainActivity a = village();
        world().addVillagers(2);
        View tile = woodcutters(a);
        click(tile, R.id.hexTileBuildingPeopleWorkingPlus);
        click(tile, R.id.hexTileClose);

        // The button index comes from Db's stored top menu order, so the test finds the village
        // entry wherever that order places it.
        click(barItem(a, Db.getInstance().getTopMenuItems(app).indexOf(MenuItem.VILLAGE), true), 0);
        View village = dialog(a, VillageFragment.class).getView();
        assertEquals("Ash", text(village, R.id.villageTitle));
        assertTrue(text(village, R.id.villageInfo).contains(app.getString(R.string.villageSize, 1)));
        String villagers = text(village, R.id.villageVillagers);
        assertTrue(villagers.contains(app.getString(R.string.villagePopulation, 2)));
        // The villagers text gives a count per occupation: one woodcutter from the click above and
        // one idle villager.
        assertTrue(villagers.contains("1 " + app.getString(R.string.buildingSpecWoodcutters)));
        assertTrue(villagers.contains(app.getString(R.string.villageOccupationIdle) + ": 1"));

        click(village, R.id.villageTitle);
        ((EditText) village.findViewById(R.id.villageEditName)).setText(" Birch ");
        click(village, R.id.villageEditNameSet);
        assertEquals("Birch", text(village, R.id.villageTitle));
    }

    @Test
    public void inventoryShowsBothAndThrowsAway() {
        MainActivity a = village();
        World w = world();
        // Setup: three woods carried; the village has two foods.
        w.addToInventory(new Resource(2, 3));

        click(barItem(a, Db.getInstance().getTopMenuItems(app).indexOf(MenuItem.INVENTORY), true), 0);
        View inventory = dialog(a, InventoryFragment.class).getView();
        // The carried total is shown against a capacity of 100.
        assertTrue(text(inventory, R.id.invUserTotal).contains(" / 100 "));
        // Only one resource type is carried, so the user list has one row.
        assertEquals(1, ((RecyclerView) inventory.findViewById(R.id.invUserList)).getAdapter().getItemCount());

        // Row 0 of the village list is the food, whose dialog uses the in-village title.
        click(row(inventory, R.id.invVillageList, 0), 0);
        View food = dialog(a, ResourceFragment.class).getView();
        assertEquals(app.getString(R.string.resourceInVillageTitle), text(food, R.id.resourceTitle));
        assertEquals(app.getString(R.string.resourceAmount, 2.0), text(food, R.id.resourceAmount));
        click(food, R.id.resourceTrashOpen);
        throwAway(food, "3");
        // Throwing away 3 of only 2 is refused with a message, and the stock is left at 2.
        assertTrue(messaged(R.string.resourceTrashInvalidNumber));
        assertEquals(2, w.getVillageInventoryResourceAmount(5), 0);
        throwAway(food, "1");
        assertEquals(1, w.getVillageInventoryResourceAmount(5), 0);
        // After a valid amount the dialog refreshes its own amount text without reopening.
        assertEquals(app.getString(R.string.resourceAmount, 1.0), text(food, R.id.resourceAmount));
        assertEquals(Event.TRASH_RESOURCE, last(w).getAction());
        click(food, R.id.resourceClose);

        click(row(inventory, R.id.invUserList, 0), 0);
        View wood = dialog(a, ResourceFragment.class).getView();
        click(wood, R.id.resourceTrashOpen);
        throwAway(wood, "3");
        assertTrue(w.getInventory().isEmpty());
        // Throwing away everything carried empties the inventory and closes the resource dialog.
        assertNull(dialog(a, ResourceFragment.class));
    }

    @Test
    public void buildingsListSortsAndOpensTile() throws Exception {
        MainActivity a = village();
        click(woodcutters(a), R.id.hexTileClose);
        // And a house started in the village.
        tapTile(a, 0, 0);
        View tile = dialog(a, HexTileFragment.class).getView();
        click(tile, R.id.hexTileBuildButton);
        click(row(dialog(a, SelectBuildingTypeFragment.class).getView(), R.id.buildingTypeList, 0), 0);
        click(tile, R.id.hexTileClose);

        click(barItem(a, Db.getInstance().getTopMenuItems(app).indexOf(MenuItem.BUILDINGS), true), 0);
        BuildingsFragment buildings = dialog(a, BuildingsFragment.class);
        View list = buildings.getView();
        String woodcutters = app.getString(R.string.buildingSpecWoodcutters);
        // Under the sort in use before the change, the woodcutters are not the first row.
        assertFalse(text(row(list, R.id.buildingsList, 0), R.id.buildingItemTitle).contains(woodcutters));
        ((Spinner) list.findViewById(R.id.buildingsSort)).setSelection(2);  // wood
        idle(200);
        assertTrue(text(row(list, R.id.buildingsList, 0), R.id.buildingItemTitle).contains(woodcutters));
        assertEquals(2, Preferences.getIntUserPreference(app, "ui", "buildings_sort", 0));

        click(staleRow(list.findViewById(R.id.buildingsList), 0), 0);
        // A click on the row view held from before the re-sort is expected to open no tile dialog.
        assertNull(dialog(buildings.getChildFragmentManager(), HexTileFragment.class));
        click(row(list, R.id.buildingsList, 0), 0);
        // The tile dialog opens in the BuildingsFragment's child fragment manager, not the
        // activity's. Taiga confirms that it is the woodcutters' tile at (1,1).
        View opened = dialog(buildings.getChildFragmentManager(), HexTileFragment.class).getView();
        assertEquals(app.getString(R.string.terrainTaiga), text(opened, R.id.hexTileTerrain));
    }

    /** Standing on (1,1), builds woodcutters there (setup: what that costs); returns the tile screen. */
    private View woodcutters(MainActivity a) throws InterruptedException {
        // Four each of resources 2 and 3 cover the two build steps and the two specialization
        // steps below.
        world().addToVillageInventory(2, 4);
        world().addToVillageInventory(3, 4);
        stand(1, 1);
        stayInRange();
        tapUserMarker(a);
        // The tile is opened from the user marker's dialog, not by tapping the tile on the map.
        click(dialog(a, UserMarkerFragment.class).getView(), R.id.userLocationOpenArea);
        View tile = dialog(a, HexTileFragment.class).getView();
        click(tile, R.id.hexTileBuildButton);
        click(row(dialog(a, SelectBuildingTypeFragment.class).getView(), R.id.buildingTypeList, 0), 0);
        for (int step = 0; step < 2; step++) {
            click(tile, R.id.hexTileBuildingExpandButton);
            // Each step keeps the tile busy, so rest(1, 1) runs before the next click. Two steps
            // reach size 1, as in buildAndExpandPayTheCosts.
            rest(1, 1);
        }
        click(tile, R.id.hexTileBuildingSelectSpecButton);
        // Row 1 of the specialization list must be woodcutters; the title is checked before
        // clicking so a reordered list fails here.
        View choice = row(dialog(a, SelectBuildingSpecFragment.class).getView(), R.id.buildingTypeList, 1);
        assertEquals(app.getString(R.string.buildingSpecWoodcutters), text(choice, R.id.menuItemTitle));
        click(choice, 0);
        for (int step = 0; step < 2; step++) {
            click(tile, R.id.hexTileBuildingSpecButton);
            rest(1, 1);
        }
        return tile;
    }

    private void throwAway(View resource, String amount) {
        ((EditText) resource.findViewById(R.id.resourceTrashAmount)).setText(amount);
        // Only sets the text and presses the button; checking the amount is left to the resource
        // screen.
        click(resource, R.id.resourceTrashDo);
    }

    /** Taps the action of the shown snackbar with that text, as the player confirms. */
    private void confirm(View root, int textId) {
        // The snackbar has to be shown and laid out before its text can be found.
        idle(100);
        ArrayList<View> message = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches shown text, and the message's parent is the snackbar layout
        // that holds the action button.
        root.getRootView().findViewsWithText(message, app.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // If no snackbar with that text is shown, get(0) throws and the test fails.
        click((View) message.get(0).getParent(), R.id.snackbar_action);
    }
}
