/*
 * Drives MainActivity as a player would and checks the map, the founding of a village, the tile
 * screen and village growth against the World read back through world(). Each test starts an
 * activity with a village (village()) or without one (start()), moves the device with stand or
 * moveTo, and taps map points, markers and buttons. It then asserts on the GoogleMap's camera,
 * markers and polygons, on which dialog fragment is open, and on World counters and events. Within
 * a test the World is fetched once and watched as taps change it, so the order of moves, taps and
 * idle waits is what the assertions rely on.
 */
package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.hints.HintsFragment;
import eu.obdalia.primitivevillage.ui.map.LocationFragment;
import eu.obdalia.primitivevillage.ui.map.UserMarkerFragment;
import eu.obdalia.primitivevillage.ui.popinc.PopIncFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.SelectBuildingSpecFragment;
import eu.obdalia.primitivevillage.ui.tile.SelectBuildingTypeFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map and the device position, founding a village, the tile screen and village growth.
 * The village is at (0,0); (1,1) is taiga with pines.
 */
public class MapJobsTest extends GameTestBase {

    @Test
    public void mapShowsPositionRangeAndSeenTiles() {
        MainActivity a = village();
        GoogleMap map = map(a);
        assertEquals(new LatLng(LAT, LNG), userMarker(map).getPosition());
        World w = world();
        // The village start shows 19 seen tiles; the move to (4,0) below raises this to 22, so
        // that move reveals 3 tiles.
        assertEquals(19, w.countSeenTiles());
        // Seen tiles are drawn as markers tagged with their XY; at least one such marker must
        // exist.
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTag() instanceof XY));

        // A time log from five hours ago: the next fix logs again, the one after does not.
        w.addHiddenEvent(new Event(Event.TIME_LOG, System.currentTimeMillis() - 5 * 3600 * 1000));
        stand(4, 0);
        // The event added above is five hours old, so a TIME_LOG from the last minute proves that
        // the fix at (4,0) logged a new one.
        Event timeLog = w.getLastHiddenEventOfAction(Event.TIME_LOG, 0);
        assertTrue(timeLog.getDeviceTime() > System.currentTimeMillis() - 60000);
        assertEquals(at(4, 0), userMarker(map).getPosition());
        // Range hexes are the polygons tagged with an XY (see rangeHexes). (6,0) is the eastern
        // neighbour of (4,0), because side-by-side hexes differ by 2 in x, as at(-2,0) in
        // mapDrawsTheVillageTerrain shows.
        assertEquals(7, rangeHexes(map).size());
        assertTrue(rangeHexes(map).contains(new XY(6, 0)));
        assertEquals(22, w.countSeenTiles());

        // My-location button: a tap scrolls to the player, a long tap makes the map follow.
        View myLocation = a.findViewById(R.id.mapMyLocationButton);
        // The camera must start somewhere else, or the click below would prove nothing.
        assertNotEquals(at(4, 0), map.getCameraPosition().target);
        myLocation.performClick();
        idle(100);
        assertEquals(at(4, 0), map.getCameraPosition().target);
        myLocation.performLongClick();
        // After the long tap, a move alone must bring the camera to (5,1), with no further click.
        stand(5, 1);
        assertEquals(at(5, 1), map.getCameraPosition().target);
        assertTrue(messaged(R.string.mapFollowModeEnabled));
        // assertSame, not assertEquals: the check fails if any new TIME_LOG object replaced the
        // one from the (4,0) fix.
        assertSame(timeLog, w.getLastHiddenEventOfAction(Event.TIME_LOG, 0));

        // A seen hex opens the tile screen, an unseen spot the location screen.
        map.performClick(at(6, 0));
        idle(100);
        HexTileFragment tile = dialog(a, HexTileFragment.class);
        assertEquals(app.getString(R.string.terrainRocky), text(tile.getView(), R.id.hexTileTerrain));
        assertNull(dialog(a, LocationFragment.class));
        map.performClick(at(12, 0));
        idle(100);
        assertNotNull(dialog(a, LocationFragment.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapDrawsTheVillageTerrain() {
        MainActivity a = village();
        CameraPosition camera = map(a).getCameraPosition();
        assertEquals(at(0, 0), camera.target);
        View view = a.findViewById(R.id.mainMap).findViewById(R.id.mapView);
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // 22 m west of the village's middle, inside its hex (the western neighbour is 50 m away),
        // where the terrain's colour is strongest; the map's tiles are 256 dp wide.
        double pixelsPerDegree = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom) / 360;
        // at(-2,0) is the western neighbour 50 m away, so 0.44 of that offset is 22 m. The offset
        // is negative, which places x left of the screen centre.
        int x = (int) (view.getWidth() / 2 + 0.44 * (at(-2, 0).longitude - camera.target.longitude) * pixelsPerDegree);
        // The sampled pixel at mid-height must differ from this fixed ARGB value.
        assertNotEquals(0xFFE8E4DA, bitmap.getPixel(x, view.getHeight() / 2));
    }

    @Test
    public void userMarkerFoundsVillageAndSetsCenter() {
        MainActivity a = start();
        moveTo(LAT, LNG);
        map(a).performClick(userMarker(map(a)).getPosition());
        idle(100);
        View marker = dialog(a, UserMarkerFragment.class).getView();
        View foundButton = marker.findViewById(R.id.userLocationFoundButton);
        // Before any village exists, the marker offers founding only, so the center button is
        // hidden.
        assertEquals(View.GONE, marker.findViewById(R.id.userLocationCenterButton).getVisibility());
        assertFalse(foundButton.isEnabled());
        ((EditText) marker.findViewById(R.id.userLocationFoundName)).setText("  ");
        // A blank name of spaces leaves the button disabled, just as an empty one does.
        assertFalse(foundButton.isEnabled());
        ((EditText) marker.findViewById(R.id.userLocationFoundName)).setText(" Ash ");
        click(marker, R.id.userLocationFoundButton);

        World w = world();
        // The name was entered as " Ash ", so the stored name is trimmed.
        assertEquals("Ash", w.getName());
        assertEquals(new LatLng(LAT, LNG), w.getCenter().getValue());
        // The founding spot becomes tile (0,0) and turns into the village.
        assertTrue(w.getSeenTile(0, 0).isVillage());
        assertNull(dialog(a, UserMarkerFragment.class));
        // Founding closes the marker dialog and opens the hints at once.
        assertNotNull(dialog(a, HintsFragment.class));

        // Later the marker offers to move the center to where the player stands.
        stand(2, 0);
        LatLng there = at(2, 0);
        tapUserMarker(a);
        marker = dialog(a, UserMarkerFragment.class).getView();
        // Once a village exists, the roles swap: the found button is hidden and the center button
        // is offered.
        assertEquals(View.GONE, marker.findViewById(R.id.userLocationFoundButton).getVisibility());
        click(marker, R.id.userLocationCenterButton);
        assertEquals(there, w.getCenter().getValue());
    }

    @Test
    public void tileScreenCollectsIntoCarriedInventory() throws Exception {
        MainActivity a = village();
        stand(1, 1);

        tapTile(a, -4, 0);
        View tile = dialog(a, HexTileFragment.class).getView();
        // (-4,0) is two hexes west of the village, out of reach from (1,1), so the screen asks the
        // player to get closer.
        assertTrue(text(tile, R.id.hexTileRangeWarning).startsWith(app.getString(R.string.locationGetCloser)));
        click(tile, R.id.hexTileClose);

        tapUserMarker(a);  // the player's own tile
        click(dialog(a, UserMarkerFragment.class).getView(), R.id.userLocationOpenArea);
        tile = dialog(a, HexTileFragment.class).getView();
        assertEquals(app.getString(R.string.terrainTaiga), text(tile, R.id.hexTileTerrain));
        // (1,1) is a diagonal neighbour of the village at (0,0), so the first areaDist argument is
        // 1.
        assertEquals(app.getString(R.string.areaDist, 1, 98.0), text(tile, R.id.hexTileVillageDist));
        assertTrue(text(tile, R.id.hexTileRangeWarning).startsWith(app.getString(R.string.locationStayInRangeForTime)));
        // The first resource button stays disabled until the player has stayed in range long
        // enough.
        assertFalse(row(tile, R.id.hexTileResourceList, 0).findViewById(R.id.resourceItemButton).isEnabled());

        stayInRange();
        assertEquals(View.GONE, tile.findViewById(R.id.hexTileRangeWarning).getVisibility());
        click(staleRow(tile.findViewById(R.id.hexTileResourceList), 0), R.id.resourceItemButton);
        // A tap through staleRow must not collect anything; only the freshly fetched row below
        // does.
        assertEquals(0, world().getInventory().size());
        click(row(tile, R.id.hexTileResourceList, 0), R.id.resourceItemButton);
        assertEquals(1, world().getInventory().size());
        // Resource 2 now counts 1.0 across the carried and village inventory.
        assertEquals(1.0, world().getUserAndVillageInventoryResourceAmount(2), 1e-9);
        // generalOccupied is formatted with an empty name and trimmed, so only its fixed prefix is
        // compared.
        assertTrue(text(tile, R.id.hexTileOccupiedWarning).startsWith(app.getString(R.string.generalOccupied, "").trim()));
        // While the tile is occupied, the button is disabled again, so a second collection cannot
        // start.
        assertFalse(row(tile, R.id.hexTileResourceList, 0).findViewById(R.id.resourceItemButton).isEnabled());
    }

    @Test
    public void villageGrowsByHousesPopulationAndTiles() throws Exception {
        MainActivity a = village();
        World w = world();
        // Setup: what a wooden house and its homes cost.
        w.addToVillageInventory(2, 4);
        w.addToVillageInventory(3, 2);
        // (-1,1) is a diagonal neighbour of the village tile (0,0) that is built on below.
        stand(-1, 1);
        stayInRange();

        tapTile(a, 0, 0);
        View tile = dialog(a, HexTileFragment.class).getView();
        click(tile, R.id.hexTileBuildButton);
        click(row(dialog(a, SelectBuildingTypeFragment.class).getView(), R.id.buildingTypeList, 0), 0);
        // Two expansion steps, each followed by rest(0,0), before the spec can be chosen.
        for (int step = 0; step < 2; step++) {
            click(tile, R.id.hexTileBuildingExpandButton);
            rest(0, 0);
        }
        click(tile, R.id.hexTileBuildingSelectSpecButton);
        click(row(dialog(a, SelectBuildingSpecFragment.class).getView(), R.id.buildingTypeList, 0), 0);
        for (int step = 0; step < 2; step++) {
            click(tile, R.id.hexTileBuildingSpecButton);
            rest(0, 0);
        }
        // After both loops the village offers housing for 2.
        assertEquals(2.0, w.getVillageTotalHousing(), 1e-9);
        click(tile, R.id.hexTileClose);

        // Back in the app, two newcomers may join; then the village may grow.
        controller.pause().resume();
        idle(200);
        View popInc = dialog(a, PopIncFragment.class).getView();
        // Two newcomers, matching the housing of 2 built above.
        assertEquals("2", text(popInc, R.id.popIncNewVillagers));
        click(popInc, R.id.popIncOk);
        assertEquals(2, w.getVillagePopulation());
        assertEquals(2, w.getVillageSizeAllowed());
        // The last event must be the growth, so accepting newcomers is logged after any other
        // event.
        assertEquals(Event.VILLAGE_GROWTH, last(w).getAction());
        assertNotNull(dialog(a, HelpFragment.class));

        // (-2,0) is the village's western neighbour; with 2 tiles allowed, it can become the
        // second village tile.
        tapTile(a, -2, 0);
        tile = dialog(a, HexTileFragment.class).getView();
        click(tile, R.id.hexTileMakeVillageButton);
        assertEquals(2, w.getVillageSize());
        // A village tile keeps its former terrain, here grass, inside the village label.
        assertEquals(app.getString(R.string.terrainVillage, app.getString(R.string.terrainGrass)), text(tile, R.id.hexTileTerrain));
    }

    /**
     * Collects the XY tags of the map's polygons; polygons with any other tag, or none, are
     * skipped.
     */
    private static ArrayList<XY> rangeHexes(GoogleMap map) {
        ArrayList<XY> hexes = new ArrayList<>();
        for (Polygon p : map.getPolygons()) if (p.getTag() instanceof XY) hexes.add((XY) p.getTag());
        return hexes;
    }
}
