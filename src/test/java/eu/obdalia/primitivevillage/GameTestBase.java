package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import eu.obdalia.lib.location.GenericLocationSingleton;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.networksimple.Network;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;
import eu.obdalia.primitivevillage.server.GameServerStub;
import eu.obdalia.primitivevillage.ui.map.UserMarkerFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the game as the host does: the server's stand-in on 127.0.0.1 with the server setting
 * pointed at it, fresh singletons for every test, and helpers to start MainActivity, move the
 * device and wait for the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    public static final double LAT = 59.3293, LNG = 18.0686;

    protected GameServerStub server;
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new GameServerStub();
        server.start(0);
        System.setProperty("pv.server", "http://127.0.0.1:" + server.getPort() + "/pv/");
        System.setProperty("internetcheck.host", "127.0.0.1");
        System.setProperty("internetcheck.port", Integer.toString(server.getPort()));
        // The app's singletons outlive a test in Robolectric's sandbox: start each test afresh.
        setStatic(Db.class, "INSTANCE", null);
        setStatic(Db.class, "world", new World());
        setStatic(Network.class, "INSTANCE", null);
        setStatic(GenericLocationSingleton.class, "INSTANCE", null);
        setStatic(MessageQueue.class, "self", null);
        // Else a snackbar still shown when the last test ended keeps every later one waiting.
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The view-model factory keeps the first test's application, whose files a later test
        // would then load.
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app with location permission, past the first-start dialogs. */
    protected MainActivity start() {
        Preferences.setBooleanUserPreference(app, "ui", "show_welcome", false);
        Preferences.setBooleanUserPreference(app, "ui", "beta", false);
        return startFirstTime(true);
    }

    protected MainActivity startFirstTime(boolean locationPermission) {
        if (locationPermission)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller.get();
    }

    /** Sets the device position, as the GPS would. */
    protected void moveTo(double lat, double lng) {
        // Fixes under 500 ms apart are dropped.
        idle(500);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(200);
    }

    /** Lets the main looper run for about ms, for posted work and replies. */
    protected void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected GoogleMap map(MainActivity activity) {
        Fragment mapFragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainMap);
        SupportMapFragment support = (SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.mapView);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        support.getMapAsync(map::set);
        idle(50);
        return map.get();
    }

    /** The shown dialog of that class, searched through all fragment managers, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return (T) f;
            T inner = dialog(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    protected static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> cls) {
        return dialog(activity.getSupportFragmentManager(), cls);
    }

    /** The view of a bar entry with that MenuItem id. */
    protected static View barItem(MainActivity activity, int position, boolean top) {
        return ((android.view.ViewGroup) activity.findViewById(top ? R.id.mainTopMenu : R.id.mainBottomMenu)).getChildAt(position);
    }

    /** Starts the app at LAT, LNG and founds "Ash" the player's way: user marker, name, found. */
    protected MainActivity village() {
        MainActivity a = start();
        moveTo(LAT, LNG);
        map(a).performClick(userMarker(map(a)).getPosition());
        idle(100);
        View marker = dialog(a, UserMarkerFragment.class).getView();
        ((EditText) marker.findViewById(R.id.userLocationFoundName)).setText("Ash");
        click(marker, R.id.userLocationFoundButton);
        return a;
    }

    /** Zooms in and taps the user marker: at zoom 17 his tile's resource markers cover it. */
    protected void tapUserMarker(MainActivity a) {
        LatLng user = userMarker(map(a)).getPosition();
        map(a).animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(user, 19, 0, 0)));
        idle(100);
        map(a).performClick(user);
        idle(100);
    }

    protected static Marker userMarker(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> "userMarker".equals(m.getTag())).findFirst().get();
    }

    protected static World world() {
        return Db.getInstance().getWorld();
    }

    protected static Event last(World w) {
        return w.getEventLog().get(w.getEventLog().size() - 1);
    }

    /** The middle of tile x, y of the board. */
    protected static LatLng at(int x, int y) {
        return HexTile.getTileCenter(world().getCenter().getValue(), new XY(x, y));
    }

    protected void stand(int x, int y) {
        moveTo(at(x, y).latitude, at(x, y).longitude);
    }

    protected void tapTile(MainActivity a, int x, int y) {
        map(a).performClick(at(x, y));
        idle(100);
    }

    /** Tiles count as in range after five seconds there. */
    protected void stayInRange() throws InterruptedException {
        Thread.sleep(5100);
        idle(600);
    }

    /** The time a tile is busy passes. */
    protected void rest(int x, int y) {
        world().getSeenTile(x, y).setOccupiedForMS(-1);
        idle(600);
    }

    /** Taps the view with that id (the root for 0), if enabled. */
    protected void click(View root, int id) {
        View v = id == 0 ? root : root.findViewById(id);
        assertTrue((id == 0 ? "view" : app.getResources().getResourceEntryName(id)) + " enabled", v.isEnabled());
        v.performClick();
        idle(200);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected View row(View root, int listId, int position) {
        idle(50);
        return row((RecyclerView) root.findViewById(listId), position);
    }

    protected boolean messaged(int stringId) {
        String text = app.getString(stringId);
        return ShadowLog.getLogsForTag("MESS").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The bar icon of the entry with that id. */
    protected static View bar(MainActivity activity, int id) {
        int top = Db.getInstance().getTopMenuItems(activity).indexOf(id);
        return top >= 0 ? barItem(activity, top, true) : barItem(activity, Db.getInstance().getBottomMenuItems(activity).indexOf(id), false);
    }

    /** The row at that position while a list update waits for its layout, as a quick tap meets it. */
    protected static View staleRow(RecyclerView list, int position) {
        View row = row(list, position);
        list.getAdapter().notifyDataSetChanged();
        return row;
    }

    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** True when a message with this text was queued for the player. */
    protected static boolean said(String text) {
        return ShadowLog.getLogsForTag("MESS").stream().anyMatch(l -> l.msg.contains("text='" + text));
    }
}
