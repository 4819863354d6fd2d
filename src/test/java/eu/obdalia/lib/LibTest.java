/*
 * Checks the library's plain rules without the game: DiskIO saving, reading and moving JSON files,
 * HashCodeBuilder's checksum and GeoUtil's distances and boxes. DiskIO reports through
 * DiskIO.IOJSONDiskResult, which Result records. After each asynchronous call the main looper is
 * idled, so callbacks posted there have run before the assertions.
 */
package eu.obdalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.io.DiskIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's plain rules: the save files on disk, the checksum and the geographic arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
public class LibTest {

    /** Keeps what a DiskIO call reported. */
    static class Result implements DiskIO.IOJSONDiskResult {
        /**
         * Only set on success.
         */
        JSONObject obj;
        Exception error;
        /**
         * Stays false when the failure callback runs.
         */
        boolean ok;

        public void onIODiskFail(JSONObject obj, Exception e) {
            error = e;
        }

        public void onIODiskSuccess(JSONObject obj) {
            this.obj = obj;
            ok = true;
        }
    }

    private static Result read(Context context, String file) {
        Result r = new Result();
        DiskIO.asyncReadFromFileOnDisk(context, "saves", file, r);
        // Idling the main looper delivers the read callback before the result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test
    public void saveReadAndMoveToBackup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Result saved = new Result();
        DiskIO.asyncSaveToFileOnDisk(context, "saves", "w.json", new JSONObject().put("n", 3), saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.ok);
        assertEquals(3, read(context, "w.json").obj.getInt("n"));

        Result moved = new Result();
        DiskIO.asyncMoveFile(context, "saves", "w.json", "saves", "w-backup.json", moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(moved.ok);
        assertEquals(3, read(context, "w-backup.json").obj.getInt("n"));
        Result missing = read(context, "w.json");
        // After the move, the old name no longer exists, so reading it fails with
        // FileNotFoundException.
        assertFalse(missing.ok);
        assertTrue(missing.error instanceof FileNotFoundException);

        // Moving a file that is gone, or saving onto a full disk, reports the failure.
        Result notMoved = new Result();
        // The error is asserted without idling the looper, so this failure must be reported before
        // the call returns.
        DiskIO.asyncMoveFile(context, "saves", "w.json", "saves", "w-backup.json", notMoved);
        assertTrue(notMoved.error instanceof IOException);
        // Writes to /dev/full always fail with no space left, so saving through this link has to
        // report an IOException.
        Files.createSymbolicLink(new File(context.getFilesDir(), "saves/full.json").toPath(), Paths.get("/dev/full"));
        Result full = new Result();
        DiskIO.asyncSaveToFileOnDisk(context, "saves", "full.json", new JSONObject().put("n", 3), full);
        assertFalse(full.ok);
        assertTrue(full.error instanceof IOException);
    }

    /**
     * The values are added in a fixed order, so equal inputs must give equal hash strings.
     */
    private static String hash(String s, int i) {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.addString(s);
        builder.addInt(i);
        builder.addLong(7L);
        builder.addDouble(1.5);
        return builder.getHashString();
    }

    @Test
    public void checksumFollowsTheValues() {
        assertEquals(hash("village", 3), hash("village", 3));
        // Changing one int from 3 to 4 must change the hash string.
        assertNotEquals(hash("village", 3), hash("village", 4));
    }

    @Test
    public void distancesAndBoxes() {
        // One degree of latitude at the equator is 110574 m on the WGS84 ellipsoid.
        assertEquals(110574, GeoUtil.distance(new LatLng(0, 0), new LatLng(1, 0)), 100);
        // A null point gives an infinite distance and no exception.
        assertEquals(Float.POSITIVE_INFINITY, GeoUtil.distance((LatLng) null, new LatLng(0, 0)), 0);

        LatLng center = new LatLng(59.3293, 18.0686);
        // Moves in metres come out as metres, also in the north where a degree east is short.
        assertEquals(100, GeoUtil.distance(center, GeoUtil.getMovedLatLng(center, 100, 0)), 2);
        assertEquals(100, GeoUtil.distance(center, GeoUtil.getMovedLatLng(center, 0, 100)), 2);

        LatLngBounds box = GeoUtil.getBoundingBox(center, 100);
        assertTrue(box.contains(center));
        // A point moved 90 m on both axes is inside and 110 m on one axis is outside, so each side
        // lies between 90 and 110 m from the center.
        assertTrue(box.contains(GeoUtil.getMovedLatLng(center, -90, 90)));
        assertFalse(box.contains(GeoUtil.getMovedLatLng(center, 110, 0)));
        assertFalse(box.contains(GeoUtil.getMovedLatLng(center, 0, -110)));
    }
}
