/*
 * Tests the shared library as the game wires it in: network replies, the device position, push
 * messages, the billing products and the saved menu. The network tests start a local HttpServer
 * and point the pv.server system property at it before getting the PVNetwork instance. The @After
 * method resets the static foreground flag and stops that server. Results are checked through Db,
 * the action objects and the LiveData values they update.
 */
package eu.obdalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.lib.networksimple.NetworkActionSilentFail;
import eu.obdalia.primitivevillage.GameTestBase;
import eu.obdalia.primitivevillage.MainActivity;
import eu.obdalia.primitivevillage.PVBilling;
import eu.obdalia.primitivevillage.PVFcmService;
import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The library as the game joins it: the network, the device position, pushes, the store and the
 * menu preferences.
 */
public class LibAppTest extends GameTestBase {

    private HttpServer http;

    @After
    public void cleanUp() {
        // The push test sets this static flag, so it is reset to keep later tests in the
        // background state.
        MainActivity.isActive = false;
        // http stays null when a test never called network(); stop(0) closes the server without
        // waiting for open exchanges.
        if (http != null) http.stop(0);
    }

    /** An action sent to the server path named by its part. */
    static class Act extends NetworkAction {
        /**
         * The same string serves as the URL path part and as the shown text.
         */
        final String part;

        Act(String part) {
            this.part = part;
        }

        public JSONObject toJSON() {
            // The request body is empty; the local server reads it and ignores it.
            return new JSONObject();
        }

        public CharSequence getText(Context context) {
            return part;
        }

        public String getUrlPart() {
            return part;
        }
    }

    /**
     * Failures of actions with this marker are kept out of the failed list, as the failed-replies
     * test checks.
     */
    static class SilentAct extends Act implements NetworkActionSilentFail {
        SilentAct(String part) {
            super(part);
        }
    }

    /** A server answering ok, err (r 6), up (r 9) and 500 (HTTP error), and PVNetwork sent to it. */
    private PVNetwork network() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when building the server
        // URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/t/", exchange -> {
            // The request body is drained before the reply is written.
            exchange.getRequestBody().readAllBytes();
            // substring(3) drops the leading "/t/", so a request to "/t/ok" yields "ok".
            String part = exchange.getRequestURI().getPath().substring(3);
            // "ok" returns r 1 with account data under d and an action result under a, "up"
            // returns r 9, and every other part, "500" included, returns r 6.
            String body = part.equals("ok") ? "{\"r\":1,\"d\":{\"me\":{\"n\":\"Ann\"}},\"a\":{\"x\":5}}"
                    : part.equals("up") ? "{\"r\":9}" : "{\"r\":6}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only "500" gets HTTP status 500; its body is still the r 6 one.
            exchange.sendResponseHeaders(part.equals("500") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // The property is set before getInstance, so the network sends its requests to this
        // server.
        System.setProperty("pv.server", "http://127.0.0.1:" + http.getAddress().getPort() + "/t/");
        return PVNetwork.getInstance(app);
    }

    @Test
    public void okReplyReachesDbAndAction() throws Exception {
        PVNetwork net = network();
        Act ok = new Act("ok");
        net.addAction(ok);
        // waitFor polls until every action has left the queue; the following idle lets posted
        // main-thread updates reach Db.
        waitFor("reply", () -> net.getQueue().isEmpty());
        idle(50);
        // The 5 comes from the reply's "a" object, handed to the action as its result.
        assertEquals(5, ok.getResult().getInt("x"));
        assertEquals("Ann", Db.getInstance().getMyAccount().getValue().getName());
        assertNull(net.getFirstFailed());
    }

    @Test
    public void failedRepliesLandInFailedListUnlessSilent() throws Exception {
        PVNetwork net = network();
        Act serverError = new Act("err"), httpError = new Act("500"), upgrade = new Act("up");
        net.addAction(serverError);
        net.addAction(httpError);
        net.addAction(new SilentAct("500"));
        net.addAction(upgrade);
        waitFor("replies", () -> net.getQueue().isEmpty());
        assertNotNull(net.getFailedUpdated().getValue());
        // Compared as sets, since the order of the two failures is not asserted; the silent 500
        // and the r 9 reply are absent, so two removals empty the list.
        assertEquals(new HashSet<>(Arrays.asList(serverError, httpError)),
                new HashSet<>(Arrays.asList(net.removeFirstFailed(), net.removeFirstFailed())));
        assertNull(net.getFirstFailed());
        // The r 9 reply is the one that flags a required client update.
        assertEquals(Boolean.TRUE, net.getClientUpdateRequired().getValue());
    }

    @Test
    public void devicePositionAndRangeWarning() throws Exception {
        // Fine location is granted before setup, so the singleton can request location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PVLocationSingleton location = PVLocationSingleton.getInstance();
        location.setupLocationHandling(app);
        location.startLocationUpdates();
        moveTo(LAT, LNG);
        assertEquals(new LatLng(LAT, LNG), location.getUserLatLng());

        // Near (about 20 m) the player must first stay in range a few seconds; far is too far.
        LatLng near = new LatLng(LAT + 0.0002, LNG);
        // Close by, the warning first asks the player to stay in range for some time.
        assertTrue(location.getInRangeWarning(near).toString().startsWith(app.getString(R.string.locationStayInRangeForTime)));
        // The stay counts wall-clock time (System.currentTimeMillis), which the looper does not move.
        Thread.sleep(5000);
        // Once five seconds have passed in range, no warning is given.
        assertNull(location.getInRangeWarning(near));
        // 0.01 degrees of latitude is about 1.1 km, too far, so the warning asks the player to get
        // closer.
        assertTrue(location.getInRangeWarning(new LatLng(LAT + 0.01, LNG)).toString().startsWith(app.getString(R.string.locationGetCloser)));
    }

    private static RemoteMessage push(String data) {
        // The payload goes under key "d"; the first message in the push test uses "x" instead.
        return new RemoteMessage(Collections.singletonMap("d", data));
    }

    private static String chat(String text) {
        // The text is inserted unescaped into JSON, so callers pass texts without quotes.
        return "\"chatm\":{\"i\":1,\"ui\":2,\"un\":\"Bo\",\"t\":1700000000,\"m\":\"" + text + "\"}";
    }

    @Test
    public void pushReachesDbAndChatNotifiesOnlyInBackground() throws Exception {
        PVFcmService service = Robolectric.buildService(PVFcmService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Marks the game as in the foreground.
        MainActivity.isActive = true;
        // A data message without the payload key is left to the default handling.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("x", "1")));
        // A single push can carry both an account update and a chat message.
        service.onMessageReceived(push("{\"me\":{\"n\":\"Ann\"}," + chat("hello") + "}"));
        idle(100);
        assertEquals("Ann", Db.getInstance().getMyAccount().getValue().getName());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The queue field is private, so reflection is used to see that the foreground chat went
        // to the message queue and not to a notification.
        Field queue = MessageQueue.class.getDeclaredField("queue");
        queue.setAccessible(true);
        assertTrue(queue.get(MessageQueue.getInstance()).toString().contains("hello"));

        MainActivity.isActive = false;
        service.onMessageReceived(push("{" + chat("bye") + "}"));
        idle(100);
        // In the background the same kind of push produces exactly one notification, titled with
        // the chat title and the message text.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.chatTitle) + ": bye", shadowOf(notifications).getAllNotifications()
                .get(0).extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void storeOffersProductsButNothingIsBought() {
        PVBilling billing = Db.getInstance().getBilling(app);
        // Lets the product query results arrive before they are read.
        idle(100);
        for (String sku : new String[] {"feat_planner1", "feat_center1", "sub_supporter1"}) {
            assertNotNull(sku, billing.getSkuDetails(sku));
            assertFalse(sku, billing.hasBought(sku));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity is enough to launch the flow; it ends with nothing bought.
        billing.launchBillingFlow(activity, "sub_supporter1");
        idle(100);
        assertFalse(billing.hasBought("sub_supporter1"));
    }

    @Test
    public void savedMenuIsKeptUntilReset() {
        Db db = Db.getInstance();
        // Items after the TOP_MENU marker form the top menu and items after BOTTOM_MENU form the
        // bottom one, so CHAT and ACCOUNT go on top and EVENTS at the bottom.
        db.saveMenu(app, new ArrayList<>(Arrays.asList(new MenuItem(MenuItem.TOP_MENU),
                new MenuItem(MenuItem.CHAT), new MenuItem(MenuItem.ACCOUNT),
                new MenuItem(MenuItem.BOTTOM_MENU), new MenuItem(MenuItem.EVENTS))));
        assertEquals(Arrays.asList(MenuItem.CHAT, MenuItem.ACCOUNT), db.getTopMenuItems(app));
        assertEquals(Collections.singletonList(MenuItem.EVENTS), db.getBottomMenuItems(app));
        // Resetting drops the saved lists, so both menus fall back to their defaults.
        db.resetMenu(app);
        assertEquals(Arrays.asList(MenuItem.DEFAULT_TOP_MENU), db.getTopMenuItems(app));
        assertEquals(Arrays.asList(MenuItem.DEFAULT_BOTTOM_MENU), db.getBottomMenuItems(app));
    }
}
