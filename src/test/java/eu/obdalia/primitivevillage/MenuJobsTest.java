/*
 * Runs the menu screens as a player would. Most tests found a village through the static found
 * helper, open a screen with MenuItem.onClick or the bar, and tap rows and buttons with tap, which
 * clicks and then idles 200 ms. Outcomes are read from Db.getInstance().getWorld(), from messages,
 * or from the save files. Several tests first tap a staleRow and assert that nothing changed, then
 * tap the freshly fetched row. The save tests use quit and relaunch: they tear the activity down
 * and reset Db's static fields, so the next start has to read the game from disk.
 */
package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.Hint;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;
import eu.obdalia.primitivevillage.ui.events.EventLogFragment;
import eu.obdalia.primitivevillage.ui.failedaction.FailedActionFragment;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.hints.HintsFragment;
import eu.obdalia.primitivevillage.ui.map.UserMarkerFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.SelectBuildingTypeFragment;
import eu.obdalia.primitivevillage.ui.trade.TradeFragment;
import eu.obdalia.primitivevillage.ui.worlds.WorldsFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The menu's screens, from trade to the server save, driven from MainActivity as a player does. */
public class MenuJobsTest extends GameTestBase {


    @Test
    public void tradeAcceptPaysNowAndKeepsTheGoodsPending() {
        MainActivity activity = founded("Trade");
        World world = Db.getInstance().getWorld();
        // One villager to send on the trade, and 10 of resource 4 to pay with.
        world.addVillagers(1);
        world.addToVillageInventory(4, 10);
        new MenuItem(MenuItem.TRADE).onClick(activity);
        idle(200);
        RecyclerView list = dialog(activity, TradeFragment.class).requireView().findViewById(R.id.tradeList);
        assertTrue(row(list, 0).findViewById(R.id.tradeItemAccept).isEnabled());
        tap(staleRow(list, 0).findViewById(R.id.tradeItemAccept));
        // The tap through staleRow must leave the 10 untouched.
        assertEquals(10, world.getVillageInventoryResourceAmount(4), 0);
        tap(row(list, 0).findViewById(R.id.tradeItemAccept));
        assertEquals(0, world.getVillageInventoryResourceAmount(4), 0);
        // All 10 of resource 4 are paid at once, while resource 7 is still 0, because the goods
        // come later as a pending trade.
        assertEquals(0, world.getVillageInventoryResourceAmount(7), 0);
        assertEquals(1, world.getPendingTrades().size());
        // The single villager added above is now away with the trade, so no worker is idle.
        assertEquals(0, world.getIdleWorkers());
        assertEquals(Event.TRADE_ACCEPT_START, world.getEventLog().get(world.getEventLog().size() - 1).getAction());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tradeItemAcceptedInfo).getVisibility());
        assertFalse(row(list, 0).findViewById(R.id.tradeItemAccept).isEnabled());
    }

    @Test
    public void eventLogTapScrollsTheMapToTheTile() {
        MainActivity activity = founded("Events");
        // Centre of tile (2,0), computed from the village center the same way the map places
        // tiles.
        LatLng tile = HexTile.getTileCenter(Db.getInstance().getWorld().getCenter().getValue(), new XY(2, 0));
        map(activity).performClick(tile);
        idle(200);
        tap(dialog(activity, HexTileFragment.class).requireView().findViewById(R.id.hexTileBuildButton));
        // Choosing the first building type on that tile logs an event tied to it, which becomes
        // the event log's last row.
        tap(row(dialog(activity, SelectBuildingTypeFragment.class).requireView().findViewById(R.id.buildingTypeList), 0));
        // The camera must be elsewhere beforehand, so the later match comes from the log tap.
        assertNotEquals(tile, map(activity).getCameraPosition().target);
        new MenuItem(MenuItem.EVENTS).onClick(activity);
        idle(200);
        RecyclerView list = dialog(activity, EventLogFragment.class).requireView().findViewById(R.id.eventLogList);
        tap(staleRow(list, list.getAdapter().getItemCount() - 1));
        // The stale tap neither closes the log nor moves the map.
        assertNotNull(dialog(activity, EventLogFragment.class));
        tap(row(list, list.getAdapter().getItemCount() - 1));
        assertNull(dialog(activity, EventLogFragment.class));
        assertEquals(tile, map(activity).getCameraPosition().target);
    }

    @Test
    public void hintsFollowTheVillage() {
        MainActivity activity = start();
        tap(bar(activity, MenuItem.HINTS));
        HintsFragment hints = dialog(activity, HintsFragment.class);
        RecyclerView list = hints.requireView().findViewById(R.id.hintsList);
        // With no village yet, the only hint is the founding one.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(new Hint(Hint.FOUND_VILLAGE).getTitle(activity).toString(), text(row(list, 0), R.id.hintItemTitle));
        View description = row(list, 0).findViewById(R.id.hintItemDesc);
        int shown = description.getVisibility();
        row(list, 0).performClick();
        // A row tap toggles the description, so the test compares against its earlier visibility
        // rather than a fixed value.
        assertNotEquals(shown, description.getVisibility());
        hints.dismiss();
        found(this, activity, "Hints");
        // Founding opens the hints again on its own; the first hint is now about the first house.
        list = dialog(activity, HintsFragment.class).requireView().findViewById(R.id.hintsList);
        assertEquals(new Hint(Hint.BUILD_FIRST_HOUSE).getTitle(activity).toString(), text(row(list, 0), R.id.hintItemTitle));
    }

    @Test
    public void helpPagesThroughEpisodesCostsAndLevelInfo() {
        MainActivity activity = start();
        tap(bar(activity, MenuItem.HELP));
        View help = dialog(activity, HelpFragment.class).requireView();
        // Every episode title is helpTitle, a newline, then the episode's own title.
        String title = activity.getString(R.string.helpTitle) + "\n";
        assertEquals(title + activity.getString(R.string.helpGeneralTitle), text(help, R.id.helpTitle));
        assertFalse(help.findViewById(R.id.helpPrev).isEnabled());
        // Pages are counted from index 0: seven nexts reach index 7, the building costs; one more
        // reaches level 0 at index 8.
        next(help, 7);
        assertTrue(text(help, R.id.helpContent).startsWith(activity.getString(R.string.helpCostBuildingsTitle)));
        next(help, 1);
        assertEquals(activity.getString(R.string.villageProgressLevel, 0), text(help, R.id.helpTitle));
        next(help, 2);
        assertEquals(activity.getString(R.string.villageProgressLevel, 2), text(help, R.id.helpTitle));
        // Two more nexts reach level 2 at index 10, the last page, since next is now disabled.
        assertFalse(help.findViewById(R.id.helpNext).isEnabled());
        dialog(activity, HelpFragment.class).dismiss();
        // A screen's help button opens its own episode.
        new MenuItem(MenuItem.TRADE).onClick(activity);
        idle(200);
        // A screen's help button opens its own episode rather than the general page.
        tap(dialog(activity, TradeFragment.class).requireView().findViewById(R.id.tradeHelp));
        help = dialog(activity, HelpFragment.class).requireView();
        assertEquals(title + activity.getString(R.string.tradeTitle), text(help, R.id.helpTitle));
    }

    @Test
    public void worldsListLoadDeleteAndNew() throws Exception {
        MainActivity activity = founded("First");
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        View worlds = dialog(activity, WorldsFragment.class).requireView();
        assertEquals("First", text(row(worlds.findViewById(R.id.worldsList), 0), R.id.worldItemTitle));
        tap(worlds.findViewById(R.id.worldsNew));
        assertNull(dialog(activity, WorldsFragment.class));
        // A new world has no name until it is founded.
        assertNull(Db.getInstance().getWorld().getName());
        found(this, activity, "Second");
        // The list is read once per activity: look in a new one. The game loaded at
        // start moves to its backup and is saved again within a second.
        quit();
        activity = start();
        // Leaves time for the game loaded at start to be saved again, as the comment above
        // describes.
        idle(700);
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        RecyclerView list = dialog(activity, WorldsFragment.class).requireView().findViewById(R.id.worldsList);
        List<String> titles = titles(list);
        // The titles go into the failure message, so a miss shows what the list held.
        assertTrue(titles.toString(), titles.contains("First") && titles.contains("Second"));
        tap(staleRow(list, titles.indexOf("First")));
        // A long tap through staleRow returns false, so it neither loads nor offers deletion.
        assertFalse(staleRow(list, titles.indexOf("First")).performLongClick());
        idle(200);
        // The stale taps left the loaded world unchanged.
        assertEquals("Second", Db.getInstance().getWorld().getName());
        tap(row(list, titles.indexOf("First")));
        assertNull(dialog(activity, WorldsFragment.class));
        assertEquals("First", Db.getInstance().getWorld().getName());
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        list = dialog(activity, WorldsFragment.class).requireView().findViewById(R.id.worldsList);
        // The list is read afresh because loading closed the dialog; a long tap on Second asks for
        // confirmation in a snackbar.
        row(list, titles(list).indexOf("Second")).performLongClick();
        idle(200);
        View bar = findText(list.getRootView(), String.format(activity.getString(R.string.worldsTrashConfirm), "Second"));
        // The snackbar's message view and its action button share a parent, so the action is found
        // through the message's parent.
        tap(((View) bar.getParent()).findViewById(R.id.snackbar_action));
        assertTrue(said(activity.getString(R.string.worldsRemoved)));
        // titles was read before the delete, so exactly one entry fewer means only Second went.
        assertEquals(titles.size() - 1, titles(list).size());
        assertFalse(titles(list).contains("Second"));
    }

    @Test
    public void savedOnPauseWithChecksumLoadedAtStartBackupWhenBroken() throws Exception {
        MainActivity activity = founded("Saved");
        // Save path: the files dir, then SAVEGAME_FOLDER, then the game id plus .json; the backup
        // sits next to it with -backup before .json.
        File save = new File(new File(activity.getFilesDir(), Constants.SAVEGAME_FOLDER), Db.getInstance().getWorld().getGameId() + ".json");
        File backup = new File(save.getParentFile(), save.getName().replace(".json", "-backup.json"));
        // Removing the save written during founding makes the file read after quit come from the
        // pause.
        assertTrue(save.delete());
        quit();
        assertTrue(new JSONObject(Files.readString(save.toPath())).has("cs"));
        relaunch();
        assertEquals("Saved", Db.getInstance().getWorld().getName());
        // Loading at start moves the save to its backup, so right after relaunch only the backup
        // exists.
        assertFalse(save.exists());
        assertTrue(backup.exists());
        // A save whose data no longer matches its checksum is refused; the backup is loaded.
        quit();
        JSONObject json = new JSONObject(Files.readString(save.toPath()));
        // vpop is raised by 5 while the "cs" field stays unchanged, so the data no longer matches
        // its checksum.
        Files.writeString(save.toPath(), json.put("vpop", json.getInt("vpop") + 5).toString());
        relaunch();
        assertTrue(said("(B)" + app.getString(R.string.mapFailedLoading)));
        assertEquals("Saved", Db.getInstance().getWorld().getName());
        // Population 0 rather than 5 shows that the backup was loaded, not the edited save.
        assertEquals(0, Db.getInstance().getWorld().getVillagePopulation());
    }

    @Test
    public void serverSaveAndFailedActionRetryOrCancel() {
        MainActivity activity = founded("Server");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        waitFor("saved", () -> said(activity.getString(R.string.serverSaved)));
        // A successful save stores a send time, so the value is above 0.
        assertTrue(Db.getInstance().getWorld().getLastSentToServer() > 0);
        View failed = failSaving(activity);
        assertEquals(activity.getString(R.string.actionSaveOnServer), text(failed, R.id.failedActionActionTitle));
        // Clears Robolectric's captured log before the retry, so a message from the first save is
        // gone while the retry is awaited.
        ShadowLog.clear();
        tap(failed.findViewById(R.id.failedActionRetry));
        waitFor("saved on retry", () -> said(activity.getString(R.string.serverSaved)));
        assertNull(dialog(activity, FailedActionFragment.class));
        tap(failSaving(activity).findViewById(R.id.failedActionCancel));
        assertNull(dialog(activity, FailedActionFragment.class));
        // Cancelling drops the failed action, so the network keeps no first failed entry.
        assertNull(PVNetwork.getInstance(activity).getFirstFailed());
    }

    /** Saves on a server that cannot be reached; returns the failed-action dialog. */
    private View failSaving(MainActivity activity) {
        // The current server property is kept and restored after the dialog appears; port 1 on
        // localhost refuses the connection, so the save fails.
        String server = System.getProperty("pv.server");
        System.setProperty("pv.server", "http://127.0.0.1:1/pv/");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        // The save runs asynchronously, so the test polls for the dialog instead of idling for a
        // fixed time.
        waitFor("failed dialog", () -> dialog(activity, FailedActionFragment.class) != null);
        System.setProperty("pv.server", server);
        return dialog(activity, FailedActionFragment.class).requireView();
    }

    private MainActivity founded(String name) {
        MainActivity activity = start();
        found(this, activity, name);
        return activity;
    }

    /** Founds a village the player's way: user marker, name, found. */
    static void found(GameTestBase test, MainActivity activity, String name) {
        test.moveTo(LAT, LNG);
        // A click on the device's own position opens the user marker dialog, which offers
        // founding.
        test.map(activity).performClick(new LatLng(LAT, LNG));
        test.idle(200);
        View marker = dialog(activity, UserMarkerFragment.class).requireView();
        ((EditText) marker.findViewById(R.id.userLocationFoundName)).setText(name);
        marker.findViewById(R.id.userLocationFoundButton).performClick();
        test.idle(300);
        // The stored name must equal the one entered; the names passed in here have no surrounding
        // spaces to trim.
        assertEquals(name, Db.getInstance().getWorld().getName());
    }

    private void quit() {
        // Runs the pause path, which writes the save, before the activity is destroyed.
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Starts the app again as a new process would: the saved game is all that is left. */
    private void relaunch() throws Exception {
        // Clears Db's singleton and its static world, so start() cannot reuse the game in memory
        // and must load it from the saved files.
        setStatic(Db.class, "INSTANCE", null);
        setStatic(Db.class, "world", new World());
        start();
    }

    private void tap(View view) {
        view.performClick();
        idle(200);
    }

    private void next(View help, int times) {
        // Each step taps helpNext once and idles, so times equals the number of pages advanced.
        for (int i = 0; i < times; i++) tap(help.findViewById(R.id.helpNext));
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView with exactly this text, or null when
        // none is found.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads each row's world title in adapter order, so an index here matches the row position
        // used by row and staleRow.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.worldItemTitle));
        return titles;
    }
}
