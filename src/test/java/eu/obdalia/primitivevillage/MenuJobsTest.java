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

import androidx.lifecycle.ViewModelProvider;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 12 to 18 of the menu: trade, event log, hints, help, worlds, saving and loading, and the
 * server save, each driven from MainActivity as a player does.
 */
public class MenuJobsTest extends GameTestBase {

    /**
     * The view-model factory keeps the first test's Application in a static field; without this
     * reset, later tests' view models read and write that test's files.
     */
    @Before
    public void freshViewModelFactory() throws Exception {
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    @Test
    public void tradeAcceptPaysNowAndKeepsTheGoodsPending() {
        MainActivity activity = founded("Trade");
        World world = Db.getInstance().getWorld();
        world.addVillagers(1);
        world.addToVillageInventory(4, 10);
        new MenuItem(MenuItem.TRADE).onClick(activity);
        idle(200);
        RecyclerView list = dialog(activity, TradeFragment.class).requireView().findViewById(R.id.tradeList);
        View accept = row(list, 0).findViewById(R.id.tradeItemAccept);
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle(200);
        assertEquals(0, world.getVillageInventoryResourceAmount(4), 0);
        assertEquals(0, world.getVillageInventoryResourceAmount(7), 0);
        assertEquals(1, world.getPendingTrades().size());
        assertEquals(0, world.getIdleWorkers());
        assertEquals(Event.TRADE_ACCEPT_START, lastEvent(world).getAction());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tradeItemAcceptedInfo).getVisibility());
        assertFalse(row(list, 0).findViewById(R.id.tradeItemAccept).isEnabled());
    }

    @Test
    public void eventLogTapScrollsTheMapToTheTile() {
        MainActivity activity = founded("Events");
        LatLng tile = HexTile.getTileCenter(Db.getInstance().getWorld().getCenter().getValue(), new XY(2, 0));
        map(activity).performClick(tile);
        idle(200);
        dialog(activity, HexTileFragment.class).requireView().findViewById(R.id.hexTileBuildButton).performClick();
        idle(200);
        RecyclerView types = dialog(activity, SelectBuildingTypeFragment.class).requireView().findViewById(R.id.buildingTypeList);
        row(types, 0).performClick();
        idle(200);
        assertNotEquals(tile, map(activity).getCameraPosition().target);
        new MenuItem(MenuItem.EVENTS).onClick(activity);
        idle(200);
        EventLogFragment log = dialog(activity, EventLogFragment.class);
        RecyclerView list = log.requireView().findViewById(R.id.eventLogList);
        row(list, list.getAdapter().getItemCount() - 1).performClick();
        idle(300);
        assertNull(dialog(activity, EventLogFragment.class));
        assertEquals(tile, map(activity).getCameraPosition().target);
    }

    @Test
    public void hintsFollowTheVillage() {
        MainActivity activity = start();
        barItem(activity, Db.getInstance().getTopMenuItems(app).indexOf(MenuItem.HINTS), true).performClick();
        idle(200);
        HintsFragment hints = dialog(activity, HintsFragment.class);
        RecyclerView list = hints.requireView().findViewById(R.id.hintsList);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals(new Hint(Hint.FOUND_VILLAGE).getTitle(activity).toString(), text(row, R.id.hintItemTitle));
        int shown = row.findViewById(R.id.hintItemDesc).getVisibility();
        row.performClick();
        assertTrue(shown != row.findViewById(R.id.hintItemDesc).getVisibility());
        hints.dismiss();
        idle(100);
        found(this, activity, "Hints");
        list = dialog(activity, HintsFragment.class).requireView().findViewById(R.id.hintsList);
        assertEquals(new Hint(Hint.BUILD_FIRST_HOUSE).getTitle(activity).toString(), text(row(list, 0), R.id.hintItemTitle));
    }

    @Test
    public void helpPagesThroughEpisodesCostsAndLevelInfo() {
        MainActivity activity = start();
        barItem(activity, Db.getInstance().getTopMenuItems(app).indexOf(MenuItem.HELP), true).performClick();
        idle(200);
        View help = dialog(activity, HelpFragment.class).requireView();
        assertEquals(activity.getString(R.string.helpTitle) + "\n" + activity.getString(R.string.helpGeneralTitle), text(help, R.id.helpTitle));
        assertFalse(help.findViewById(R.id.helpPrev).isEnabled());
        for (int i = 0; i < 7; i++) {
            help.findViewById(R.id.helpNext).performClick();
            idle(50);
        }
        assertTrue(text(help, R.id.helpContent).startsWith(activity.getString(R.string.helpCostBuildingsTitle)));
        help.findViewById(R.id.helpNext).performClick();
        idle(50);
        assertEquals(activity.getString(R.string.villageProgressLevel, 0), text(help, R.id.helpTitle));
        help.findViewById(R.id.helpNext).performClick();
        idle(50);
        help.findViewById(R.id.helpNext).performClick();
        idle(50);
        assertEquals(activity.getString(R.string.villageProgressLevel, 2), text(help, R.id.helpTitle));
        assertFalse(help.findViewById(R.id.helpNext).isEnabled());
        dialog(activity, HelpFragment.class).dismiss();
        // A screen's help button opens its own episode.
        new MenuItem(MenuItem.TRADE).onClick(activity);
        idle(200);
        dialog(activity, TradeFragment.class).requireView().findViewById(R.id.tradeHelp).performClick();
        idle(200);
        help = dialog(activity, HelpFragment.class).requireView();
        assertEquals(activity.getString(R.string.helpTitle) + "\n" + activity.getString(R.string.tradeTitle), text(help, R.id.helpTitle));
    }

    @Test
    public void worldsListLoadDeleteAndNew() throws Exception {
        MainActivity activity = founded("First");
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        View worlds = dialog(activity, WorldsFragment.class).requireView();
        assertEquals("First", text(row(worlds.findViewById(R.id.worldsList), 0), R.id.worldItemTitle));
        worlds.findViewById(R.id.worldsNew).performClick();
        idle(200);
        assertNull(dialog(activity, WorldsFragment.class));
        assertNull(Db.getInstance().getWorld().getName());
        found(this, activity, "Second");
        // The list is read once per activity (see report), so look again in a new one; the
        // game loaded at start is moved to its backup and saved again within a second.
        quit();
        activity = start();
        idle(700);
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        worlds = dialog(activity, WorldsFragment.class).requireView();
        RecyclerView list = worlds.findViewById(R.id.worldsList);
        List<String> titles = titles(list);
        assertTrue(titles.toString(), titles.contains("First") && titles.contains("Second"));
        row(list, titles.indexOf("First")).performClick();
        idle(200);
        assertNull(dialog(activity, WorldsFragment.class));
        assertEquals("First", Db.getInstance().getWorld().getName());
        new MenuItem(MenuItem.WORLDS).onClick(activity);
        idle(200);
        worlds = dialog(activity, WorldsFragment.class).requireView();
        list = worlds.findViewById(R.id.worldsList);
        row(list, titles(list).indexOf("Second")).performLongClick();
        idle(200);
        clickSnackbar(worlds, String.format(activity.getString(R.string.worldsTrashConfirm), "Second"));
        idle(200);
        assertTrue(said(activity.getString(R.string.worldsRemoved)));
        assertEquals(titles.size() - 1, titles(list).size());
        assertFalse(titles(list).contains("Second"));
        assertEquals("First", Db.getInstance().getWorld().getName());
    }

    @Test
    public void savedOnPauseWithChecksumLoadedAtStartBackupWhenBroken() throws Exception {
        MainActivity activity = founded("Saved");
        File save = new File(new File(activity.getFilesDir(), Constants.SAVEGAME_FOLDER), Db.getInstance().getWorld().getGameId() + ".json");
        File backup = new File(save.getParentFile(), save.getName().replace(".json", "-backup.json"));
        assertTrue(save.delete());
        quit();
        assertTrue(save.exists());
        assertTrue(new JSONObject(read(save)).has("cs"));
        relaunch();
        assertEquals("Saved", Db.getInstance().getWorld().getName());
        assertFalse(save.exists());
        assertTrue(backup.exists());
        // A save whose data no longer matches its checksum is refused; the backup is loaded.
        quit();
        JSONObject json = new JSONObject(read(save));
        Files.writeString(save.toPath(), json.put("vpop", json.getInt("vpop") + 5).toString());
        relaunch();
        assertTrue(said("(B)" + app.getString(R.string.mapFailedLoading)));
        assertEquals("Saved", Db.getInstance().getWorld().getName());
        assertEquals(0, Db.getInstance().getWorld().getVillagePopulation());
    }

    @Test
    public void serverSaveAndFailedActionRetryOrCancel() {
        MainActivity activity = founded("Server");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        assertTrue(said(activity.getString(R.string.serverSending)));
        waitFor("saved", () -> said(activity.getString(R.string.serverSaved)));
        assertTrue(Db.getInstance().getWorld().getLastSentToServer() > 0);
        String server = System.getProperty("pv.server");
        System.setProperty("pv.server", "http://127.0.0.1:1/pv/");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        waitFor("failed dialog", () -> dialog(activity, FailedActionFragment.class) != null);
        View failed = dialog(activity, FailedActionFragment.class).requireView();
        assertEquals(activity.getString(R.string.actionSaveOnServer), text(failed, R.id.failedActionActionTitle));
        System.setProperty("pv.server", server);
        ShadowLog.clear();
        failed.findViewById(R.id.failedActionRetry).performClick();
        waitFor("saved on retry", () -> said(activity.getString(R.string.serverSaved)));
        assertNull(dialog(activity, FailedActionFragment.class));
        System.setProperty("pv.server", "http://127.0.0.1:1/pv/");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        waitFor("failed dialog", () -> dialog(activity, FailedActionFragment.class) != null);
        dialog(activity, FailedActionFragment.class).requireView().findViewById(R.id.failedActionCancel).performClick();
        idle(200);
        assertNull(dialog(activity, FailedActionFragment.class));
        assertNull(PVNetwork.getInstance(activity).getFirstFailed());
    }

    private MainActivity founded(String name) {
        MainActivity activity = start();
        found(this, activity, name);
        return activity;
    }

    /** Founds a village at the device position, the player's way: user marker, name, found. */
    static void found(GameTestBase test, MainActivity activity, String name) {
        test.moveTo(LAT, LNG);
        test.map(activity).performClick(new LatLng(LAT, LNG));
        test.idle(200);
        View marker = dialog(activity, UserMarkerFragment.class).requireView();
        ((EditText) marker.findViewById(R.id.userLocationFoundName)).setText(name);
        marker.findViewById(R.id.userLocationFoundButton).performClick();
        test.idle(300);
        assertEquals(name, Db.getInstance().getWorld().getName());
    }

    private void quit() {
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Starts the app again as a new process would: the saved game is all that is left. */
    private void relaunch() throws Exception {
        setStatic(Db.class, "INSTANCE", null);
        setStatic(Db.class, "world", new World());
        start();
    }


    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Taps the action of the shown snackbar with this text, in the window of the view. */
    private static void clickSnackbar(View inWindow, String text) {
        View bar = findText(inWindow.getRootView(), R.id.snackbar_text, text);
        assertNotNull("snackbar " + text, bar);
        ((View) bar.getParent()).findViewById(R.id.snackbar_action).performClick();
    }

    private static View findText(View view, int id, String text) {
        if (view.getId() == id && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.worldItemTitle));
        return titles;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Event lastEvent(World world) {
        return world.getEventLog().get(world.getEventLog().size() - 1);
    }

    /** True when a message with this text was queued for the player. */
    static boolean said(String text) {
        return ShadowLog.getLogsForTag("MESS").stream().anyMatch(l -> l.msg.contains("text='" + text));
    }
}
