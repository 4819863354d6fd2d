/*
 * Drives the account, chat, statistics, shop, auto mode, settings, menu editor, info and device
 * registration screens through MainActivity against the GameServerStub that GameTestBase starts.
 * Each test taps views and then runs the main looper with idle or waitFor, so posted work and
 * server replies land before it asserts. Several tests seed or read the stub's private collections
 * through stub(), which looks up GameServerStub fields by name, so renaming such a field breaks
 * them. recordRequests puts its own root context on the stub's HTTP server to keep each request
 * body in requests before the stub's handle method answers, and sent parses what was kept.
 */
package eu.obdalia.primitivevillage;

import static eu.obdalia.primitivevillage.MenuJobsTest.found;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.obdalia.lib.location.TimeControlledForegroundService;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.server.GameServerStub;
import eu.obdalia.primitivevillage.ui.account.AccountFragment;
import eu.obdalia.primitivevillage.ui.account.AccountRecoverFragment;
import eu.obdalia.primitivevillage.ui.auto.AutoFragment;
import eu.obdalia.primitivevillage.ui.chat.ChatFragment;
import eu.obdalia.primitivevillage.ui.info.InfoFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;
import eu.obdalia.primitivevillage.ui.settings.SettingsFragment;
import eu.obdalia.primitivevillage.ui.shop.ShopFragment;
import eu.obdalia.primitivevillage.ui.stat.StatFragment;
import eu.obdalia.primitivevillage.ui.stat.StatSourceFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The account, server and device registration jobs, driven as a player does. */
public class AccountJobsTest extends GameTestBase {

    /** Last request body by url part. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();


    @Test
    public void accountLoadRenameAndSetEmailWithCode() throws Exception {
        MainActivity activity = start();
        View account = openAccount(activity);
        EditText name = account.findViewById(R.id.accountName);
        View setName = account.findViewById(R.id.accountSetName);
        // A name the app rejects must raise a field error and keep the rename button disabled
        // before a valid name is tried.
        name.setText("user7");
        assertNotNull(name.getError());
        assertFalse(setName.isEnabled());
        name.setText("Ann");
        setName.performClick();
        waitFor("renamed", () -> "Ann".equals(Db.getInstance().getMyAccount().getValue().getName()));
        // Once the rename is stored, the button is expected to be disabled again.
        assertFalse(setName.isEnabled());
        tap(account.findViewById(R.id.accountEmailButton));
        View recover = dialog(activity, AccountRecoverFragment.class).requireView();
        assertEquals(activity.getString(R.string.accountSetEmail), text(recover, R.id.accountRecoverTitle));
        requestCode(recover, "ann@example.org");
        waitFor("code", () -> said(activity.getString(R.string.accountRecoverCheckEmail)));
        // The stub keeps issued email codes keyed by this installation's device key, with the code
        // itself under "c".
        Map<String, JSONObject> codes = stub("emailCodes");
        String code = codes.get(Preferences.getInstallationKey(app, "device", "key")).getString("c");
        // Picks a code that can never equal the issued one: "1111" if the real code is "0000",
        // else "0000", so this first confirm must be refused.
        confirm(recover, code.equals("0000") ? "1111" : "0000");
        waitFor("wrong code refused", () -> said(activity.getString(R.string.accountRecoverEmailFailed)));
        // A refused code must leave the shown email empty.
        assertEquals("", text(account, R.id.accountEmail));
        confirm(recover, code);
        waitFor("email set", () -> text(account, R.id.accountEmail).equals("ann@example.org"));
        assertTrue(said(activity.getString(R.string.accountRecoverEmailSet)));
        // A successful confirm closes the dialog.
        assertNull(dialog(activity, AccountRecoverFragment.class));
        // Asked again, the dialog stays until it is closed.
        tap(account.findViewById(R.id.accountEmailButton));
        assertNotNull(dialog(activity, AccountRecoverFragment.class));
    }

    /**
     * Seeds an account under another device key, then recovers it from this device by its email
     * and expects the screen to switch to it.
     */
    @Test
    public void accountRecoverByEmail() throws Exception {
        Map<String, JSONObject> accounts = stub("accounts");
        accounts.put("other phone", new JSONObject().put("i", 77).put("n", "Old").put("m", "old@example.org"));
        MainActivity activity = start();
        View account = openAccount(activity);
        tap(account.findViewById(R.id.accountMergeButton));
        View recover = dialog(activity, AccountRecoverFragment.class).requireView();
        assertEquals(activity.getString(R.string.accountRecoverAccount), text(recover, R.id.accountRecoverTitle));
        requestCode(recover, "old@example.org");
        Map<String, String> codes = stub("recoverCodes");
        // Recovery codes are keyed by email, unlike the set-email codes, which are keyed by device
        // key.
        waitFor("code", () -> codes.containsKey("old@example.org"));
        confirm(recover, codes.get("old@example.org"));
        waitFor("recovered", () -> text(account, R.id.accountName).equals("Old"));
        assertEquals("old@example.org", text(account, R.id.accountEmail));
        assertNull(dialog(activity, AccountRecoverFragment.class));
    }

    @Test
    public void chatLoadPostAndPushedMessages() throws Exception {
        // Two messages are seeded before start so that the chat load returns them as rows 0 and 1.
        List<JSONObject> chat = stub("chat");
        chat.add(chatMessage(1, "Hi all"));
        chat.add(chatMessage(2, "Anyone?"));
        MainActivity activity = start();
        tap(bar(activity, MenuItem.CHAT));
        View view = dialog(activity, ChatFragment.class).requireView();
        RecyclerView list = view.findViewById(R.id.chatList);
        waitFor("chat loaded", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Hi all", text(row(list, 0), R.id.chatMessageText));
        assertEquals("Anyone?", text(row(list, 1), R.id.chatMessageText));
        ((EditText) view.findViewById(R.id.chatMessage)).setText("Hello");
        view.findViewById(R.id.chatPost).performClick();
        // The posted message becomes the third row, after the two loaded ones.
        waitFor("posted", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Hello", text(row(list, 2), R.id.chatMessageText));

        // The push service is built directly and fed messages, as Firebase would deliver them.
        PVFcmService push = Robolectric.buildService(PVFcmService.class).create().get();
        push.onMessageReceived(chatPush(4, "Yo"));
        idle(200);
        // While the activity is in front, a push is announced as a message and appended to the
        // open list: 2 loaded + 1 posted + 1 pushed = 4 rows.
        assertTrue(said(activity.getString(R.string.chatTitle) + ": Yo"));
        assertEquals(4, list.getAdapter().getItemCount());
        tap(view.findViewById(R.id.chatClose));
        tap(bar(activity, MenuItem.CHAT));
        RecyclerView again = dialog(activity, ChatFragment.class).requireView().findViewById(R.id.chatList);
        // The reopened list still has the pushed message at row 3, so it was kept and not only
        // added to the old adapter.
        idle(200);
        assertEquals("Yo", text(row(again, 3), R.id.chatMessageText));
        // Paused, the activity is not in front, so the next push must surface as a system
        // notification instead.
        controller.pause();
        push.onMessageReceived(chatPush(5, "Away"));
        idle(200);
        assertEquals(activity.getString(R.string.chatTitle) + ": Away", shadowOf(shadowOf(
                app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)).getContentTitle());
        // Resumed so that the base class teardown, which pauses first, finds the activity running.
        controller.resume();
    }

    @Test
    public void statisticsTopListGraphAndVillagesToCompare() {
        MainActivity activity = start();
        // Founds a village named "Mine", which saving to the server then makes available for
        // comparison.
        found(this, activity, "Mine");
        new MenuItem(MenuItem.SERVER).onClick(activity);
        waitFor("saved", () -> said(activity.getString(R.string.serverSaved)));
        new MenuItem(MenuItem.STATISTICS).onClick(activity);
        idle(200);
        View stat = dialog(activity, StatFragment.class).requireView();
        // The statistics screen first shows its web page for the default type.
        assertTrue(shadowOf((WebView) stat.findViewById(R.id.statWeb)).getLastLoadedUrl().endsWith("/gold100.html"));
        // Choosing the gold history type switches to the chart, with one data set before any
        // village is compared.
        pick(stat, R.id.statTitleSpinner, StatFragment.TYPE_GOLD_HIST);
        LineChart chart = stat.findViewById(R.id.statChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(1, chart.getData().getDataSets().size());
        tap(stat.findViewById(R.id.statChartSrc));
        RecyclerView villages = dialog(activity, StatSourceFragment.class).requireView().findViewById(R.id.statSrcList);
        waitFor("villages", () -> villages.getAdapter().getItemCount() == 1);
        // The only village offered is the one just saved, titled with its name and owner.
        assertTrue(text(row(villages, 0), R.id.otherWorldTitle).startsWith("Mine Player 1"));
        ((CheckBox) row(villages, 0).findViewById(R.id.otherWorldCheckbox)).setChecked(true);
        // Checking the village adds its series to the chart as a second data set labeled with the
        // village name.
        waitFor("compared", () -> chart.getData().getDataSets().size() == 2);
        assertEquals("Mine", ((LineDataSet) chart.getData().getDataSets().get(1)).getLabel());
    }

    @Test
    public void shopBuyingAnswersNotBought() {
        MainActivity activity = start();
        tap(bar(activity, MenuItem.SHOP));
        View shop = dialog(activity, ShopFragment.class).requireView();
        TextView supporter = shop.findViewById(R.id.shopSub1);
        // The supporter button is enabled only once a price has been loaded.
        waitFor("price", supporter::isEnabled);
        String offer = supporter.getText().toString();
        // The offer text starts with the supporter prefix and shows the price with a comma as the
        // decimal separator.
        assertTrue(offer, offer.startsWith(activity.getString(R.string.shopSupporterStart)) && offer.contains("1,00"));
        // A purchase that does not complete must leave the offer text, the enabled button, the
        // hidden subscription handle and the non-supporter state unchanged.
        tap(supporter);
        assertEquals(offer, supporter.getText().toString());
        assertTrue(supporter.isEnabled());
        assertEquals(View.GONE, shop.findViewById(R.id.shopSubHandle).getVisibility());
        assertFalse(Db.getInstance().isSupporter());
    }

    @Test
    public void autoModeIsForSupportersOnly() {
        MainActivity activity = start();
        tap(bar(activity, MenuItem.AUTO));
        View auto = dialog(activity, AutoFragment.class).requireView();
        // A non-supporter sees the supporter notice, cannot choose a run time and has no cancel
        // button.
        assertEquals(View.VISIBLE, auto.findViewById(R.id.autoSupporter).getVisibility());
        assertFalse(auto.findViewById(R.id.autoTime15).isEnabled());
        assertEquals(View.GONE, auto.findViewById(R.id.autoCancelButton).getVisibility());
        // The supporter button leads to the shop.
        tap(auto.findViewById(R.id.autoSupporterButton));
        assertNotNull(dialog(activity, ShopFragment.class));

        // A non-supporter's service runs until 0: START does nothing, STOP stops it.
        ServiceController<PVLocationService> service = Robolectric.buildService(PVLocationService.class,
                new Intent(app, PVLocationService.class).setAction(TimeControlledForegroundService.START)).create().startCommand(0, 1);
        // Start ids 1 and 2 are the two commands delivered in order to the same service instance.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        service.withIntent(new Intent(app, PVLocationService.class).setAction(TimeControlledForegroundService.STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void settingsSwitchesChoicesLanguageAndMenuReset() {
        // Seeds a two-entry top bar so that the menu reset shows up as a change in its child
        // count.
        Preferences.setIntArrUserPreference(app, "ui", "menu_top", new ArrayList<>(List.of(MenuItem.INFO, MenuItem.SETTINGS)));
        MainActivity activity = start();
        ViewGroup topBar = activity.findViewById(R.id.mainTopMenu);
        assertEquals(2, topBar.getChildCount());
        tap(bar(activity, MenuItem.SETTINGS));
        View settings = dialog(activity, SettingsFragment.class).requireView();
        ((CheckBox) settings.findViewById(R.id.settingsNotifChat)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.settingsMapTilt)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.settingsShowWelcome)).setChecked(true);
        // Each checkbox writes its preference at once; the defaults passed here are the opposite
        // of the expected values, so a missing write fails.
        assertFalse(Preferences.getBooleanUserPreference(app, "ui", "notify_chat", true));
        assertFalse(Preferences.getBooleanUserPreference(app, "ui", "map_tilt", true));
        assertTrue(Preferences.getBooleanUserPreference(app, "ui", "show_welcome", false));
        // Worked mapping: entry 3 of the marker limit list is stored as 2000, entry 2 of the
        // terrain transparency list as 50.
        pick(settings, R.id.settingMaxMarkers, 3);
        assertEquals(2000, Preferences.getIntUserPreference(app, "ui", "max_resource_markers", 0));
        pick(settings, R.id.settingTerrainTrans, 2);
        assertEquals(50, Preferences.getIntUserPreference(app, "ui", "terrain_trans", 0));
        pick(settings, R.id.settingColorMode, 1);
        assertEquals(1, Preferences.getIntUserPreference(app, "ui", "color_mode", 0));
        // Color mode 1 must also set the app-wide night mode to "no".
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is process-wide static state, so it is put back before it can
        // leak into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The reset rebuilds the top bar with the default entries, replacing the two seeded ones.
        tap(settings.findViewById(R.id.settingResetMenu));
        assertEquals(MenuItem.DEFAULT_TOP_MENU.length, topBar.getChildCount());
        pick(settings, R.id.settingsLocale, 1);
        assertEquals("en", Preferences.getStringUserPreference(app, "ui", "language", null));
        // Closing settings after a language change recreates the activity: the old one is
        // destroyed and the controller's current one runs in English.
        tap(settings.findViewById(R.id.settingsClose));
        assertTrue(activity.isDestroyed());
        assertEquals(Locale.ENGLISH, controller.get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void menuEditorMovesEntriesAndBarsFollow() throws Exception {
        MainActivity activity = start();
        tap(activity.findViewById(R.id.mainMenuButton));
        MenuFragment editor = dialog(activity, MenuFragment.class);
        RecyclerView list = editor.requireView().findViewById(R.id.menuList);
        // The headings are entries in the same list as the menu items, so their positions split
        // the list into the two bars.
        int topHeading = position(editor, MenuItem.TOP_MENU);
        int bottomHeading = position(editor, MenuItem.BOTTOM_MENU);
        // The info entry sits just above the top bar's heading at the start.
        assertEquals(topHeading - 1, position(editor, MenuItem.INFO));
        // A drag step: the entry just above the top bar's heading passes it and joins the top bar.
        assertTrue(drag(editor, list, topHeading - 1, topHeading));
        // Dragging the bottom bar's heading upward is refused, so onMove returns false.
        assertFalse(drag(editor, list, bottomHeading, bottomHeading - 1));
        idle(200);
        // After the drag, the info entry is first in the stored top bar, and the bar shown gains
        // one icon.
        assertEquals(MenuItem.INFO, (int) Db.getInstance().getTopMenuItems(app).get(0));
        ViewGroup topBar = activity.findViewById(R.id.mainTopMenu);
        assertEquals(MenuItem.DEFAULT_TOP_MENU.length + 1, topBar.getChildCount());
        tap(topBar.getChildAt(0));
        assertNotNull(dialog(activity, InfoFragment.class));
        // A tap on an entry opens its screen.
        tap(holder(list, position(editor, MenuItem.CHAT)).itemView);
        assertNotNull(dialog(activity, ChatFragment.class));
    }

    @Test
    public void infoShowsVersionAndOpensLinks() throws Exception {
        MainActivity activity = start();
        new MenuItem(MenuItem.INFO).onClick(activity);
        idle(200);
        View info = dialog(activity, InfoFragment.class).requireView();
        PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The version line is built from the package's versionName and versionCode through the
        // infoVersion format.
        assertEquals(activity.getString(R.string.infoVersion, p.versionName, p.versionCode), text(info, R.id.infoVersion));
        info.findViewById(R.id.linksDiscord).performClick();
        // The link button is expected to start a VIEW intent for its address instead of opening
        // anything in the app.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.discord.gg/invite/nYFcxZM", link.getDataString());
    }

    @Test
    public void deviceRegistersPushTokenAndIntegrityCheck() throws Exception {
        // Recording starts before the app does, since registration requests are sent during
        // startup.
        recordRequests();
        start();
        waitFor("registration", () -> requests.containsKey("device_set_fcmtoken.php") && requests.containsKey("device_check_pi.php"));
        // The push token sent under "t" must equal the one Firebase reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), sent("device_set_fcmtoken.php").getString("t"));
        // The integrity check request must carry a "t" value starting with "ERROR|".
        assertTrue(sent("device_check_pi.php").getString("t").startsWith("ERROR|"));
    }

    private void tap(View view) {
        // After each click the main looper gets 200 ms, so dialogs open and posted work runs
        // before the next check.
        view.performClick();
        idle(200);
    }

    /** Opens the account screen once the account has loaded. */
    private View openAccount(MainActivity activity) {
        tap(bar(activity, MenuItem.ACCOUNT));
        View account = dialog(activity, AccountFragment.class).requireView();
        // The screen counts as loaded once the name field shows a name starting with "Player",
        // before any rename.
        waitFor("account", () -> text(account, R.id.accountName).startsWith("Player"));
        return account;
    }

    private static void requestCode(View recover, String email) {
        ((EditText) recover.findViewById(R.id.accountRecoverEmail)).setText(email);
        recover.findViewById(R.id.accountRecoverEmailSubmit).performClick();
    }

    private static void confirm(View recover, String code) {
        ((EditText) recover.findViewById(R.id.accountRecoverCode)).setText(code);
        View confirm = recover.findViewById(R.id.accountRecoverSubmitCode);
        // The typed code is the failure message, so a code that leaves the confirm button disabled
        // is named in the failure.
        assertTrue(code, confirm.isEnabled());
        confirm.performClick();
    }

    private static JSONObject chatMessage(int id, String text) throws Exception {
        // Builds a message in the short-key form the stub's chat list holds, with the id under "i"
        // and the text under "m".
        return new JSONObject().put("i", id).put("ui", 9).put("un", "Eve").put("t", 1700000000).put("m", text);
    }

    private static RemoteMessage chatPush(int id, String text) throws Exception {
        // The push data holds one entry, "d", whose JSON wraps the message under "chatm".
        return new RemoteMessage(Collections.singletonMap("d", new JSONObject().put("chatm", chatMessage(id, text)).toString()));
    }

    /** Picks the entry at that position in a drop-down. */
    private static void pick(View parent, int id, int position) {
        AutoCompleteTextView view = parent.findViewById(id);
        // Calls the drop-down's item listener directly instead of opening its popup; the parent is
        // null and the position doubles as the row id.
        view.getOnItemClickListener().onItemClick(null, view, position, position);
    }

    /** Where the entry with that id is in the menu editor's list. */
    private static int position(MenuFragment editor, int id) throws Exception {
        Field items = MenuFragment.class.getDeclaredField("menuItems");
        items.setAccessible(true);
        List<?> list = (List<?>) items.get(editor);
        // Returns the first match by MenuItem id, or -1 when no entry has that id.
        for (int i = 0; i < list.size(); i++) if (((MenuItem) list.get(i)).getId() == id) return i;
        return -1;
    }

    private RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scrolling first lets the list lay the row out; an off-screen row has no holder, and the
        // lookup would return null.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** One drag step in the menu editor, as its ItemTouchHelper reports it. */
    private boolean drag(MenuFragment editor, RecyclerView list, int from, int to) throws Exception {
        Field callback = MenuFragment.class.getDeclaredField("simpleCallback");
        callback.setAccessible(true);
        RecyclerView.ViewHolder target = holder(list, to);
        // Returns whether the callback accepted the move; true means the two entries swapped
        // places in the editor.
        return ((ItemTouchHelper.Callback) callback.get(editor)).onMove(list, holder(list, from), target);
    }

    /** A field of the stand-in's state. */
    @SuppressWarnings("unchecked")
    private <T> T stub(String name) throws Exception {
        Field field = GameServerStub.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a field of another type fails only where the caller uses the
        // result.
        return (T) field.get(server);
    }

    /** Puts a recorder in front of the stand-in. */
    private void recordRequests() throws Exception {
        // The stub's HttpServer is kept in its field named "server".
        HttpServer http = stub("server");
        Method handle = GameServerStub.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        // The old root context is removed first, since HttpServer refuses a second context on the
        // same path.
        http.removeContext("/");
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // Keys by the last path segment, so a request to .../pv/device_set_fcmtoken.php is
            // stored under "device_set_fcmtoken.php"; a later request to the same script replaces
            // the earlier body.
            requests.put(path.substring(path.lastIndexOf('/') + 1), new String(body, "UTF-8"));
            // The body stream has been read to its end, so a copy is set back for the stub's
            // handler to read again.
            exchange.setStreams(new ByteArrayInputStream(body), null);
            try {
                handle.invoke(server, exchange);
            } catch (ReflectiveOperationException e) {
                // The handler may throw only IOException, so reflection failures are wrapped in
                // one.
                throw new IOException(e);
            }
        });
    }

    /** The action ("a") of the last request with that url part. */
    private JSONObject sent(String part) throws Exception {
        // Parses the recorded request body as JSON and returns its "a" object.
        return new JSONObject(requests.get(part)).getJSONObject("a");
    }
}
