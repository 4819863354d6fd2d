/*
 * Runs the game once under Robolectric as a command rather than a check. It starts MainActivity
 * for the first time and places the device at the lat and lng system properties, falling back to
 * LAT and LNG. After it settles, it prints the camera target, the marker and polygon counts and
 * the village name, then the visible view tree and any open dialogs, and renders the window to
 * target/screen.png. Nothing is asserted, so the run fails only on an exception.
 */
package eu.obdalia.primitivevillage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;

import eu.obdalia.primitivevillage.data.Db;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the game in its host, Robolectric, against the game
 * server's stand-in, with the device at -Dlat, -Dlng; prints what the screen shows and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartGame extends GameTestBase {

    @Test
    public void run() throws Exception {
        MainActivity activity = startFirstTime(true);
        double lat = Double.parseDouble(System.getProperty("lat", Double.toString(LAT)));
        double lng = Double.parseDouble(System.getProperty("lng", Double.toString(LNG)));
        moveTo(lat, lng);
        // Gives the map, the location fix and any server calls a second to settle before the
        // screen is read.
        idle(1000);

        System.out.println("Device at " + lat + ", " + lng + "; game server stand-in at " + System.getProperty("pv.server"));
        GoogleMap map = map(activity);
        System.out.println("Map: camera at " + map.getCameraPosition().target + ", " + map.getMarkers().size()
                + " markers, " + map.getPolygons().size() + " polygons; village " + Db.getInstance().getWorld().getName());
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        printDialogs(activity.getSupportFragmentManager(), "  ");

        View v = activity.getWindow().getDecorView();
        // 720 × 1280 px is the configured 360 × 640 dp at xhdpi's density of 2.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // FileOutputStream does not create folders, so target must already exist, or the run ends
        // with FileNotFoundException.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printDialogs(FragmentManager fm, String indent) {
        for (Fragment f : fm.getFragments()) {
            // Only dialogs with a view are printed, but every fragment's child manager is searched
            // at the same indent, so nested dialogs show up too.
            if (f instanceof DialogFragment && f.getView() != null) {
                System.out.println(indent + "Dialog " + f.getClass().getSimpleName() + ":");
                print(f.getView(), indent + "  ");
            }
            printDialogs(f.getChildFragmentManager(), indent);
        }
    }

    private static void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids above 0 are printed by their resource entry name; NO_ID views are printed only when
        // they carry text.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
