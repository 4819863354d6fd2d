package eu.obdalia.primitivevillage.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.World;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The TileProvider that colorizes the seen hex tiles around the world center.
 */
public class BackgroundTileProvider implements TileProvider {
    /**
     * Pixel width and height of every tile; colorize renders at this size and convertBitmap
     * declares it, so the two must stay equal.
     */
    private static final int TILE_DIM = 128;

    Context context;

    public BackgroundTileProvider(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Nullable
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // NO_TILE tells the map this tile is empty for good, while null means it is not available
        // yet and may be asked for again.
        if(zoom < 14)
            return NO_TILE; // We dont colorize at all city-levels

        try {
            // Returns a tile; else return either null or NO_TILE

            // Determine the boundaries of this tile
            LatLngBounds bounds = boundsOfTile(x, y, zoom);

            // Determine visibility of tile; set to NO_TILE if it is way off
            LatLng center = Db.getInstance().getWorld().getCenter().getValue();
            if(center == null)
                return NO_TILE;

            LatLngBounds visibleWorldBounds = GeoUtil.getBoundingBox(center, Constants.BOARD_MAX_RADIUS);

            if(!overlap(visibleWorldBounds, bounds))
                return NO_TILE;

            // Calculate color of this tile (on background)
            Bitmap bm = colorize(bounds);

            // Null rather than NO_TILE, because the center can become null between the check above
            // and colorize, and the tile should be asked for again.
            if(bm == null)
                return null; // Issue with getting center

            return convertBitmap(bm);
        } catch (Exception exc) {
            Log.d("BKGRTILEPROVIDER", "Some error", exc);
        }
        // Any failure while rendering ends up here, so the map may ask for the tile again later.
        return null;
    }

    /**
     * True when any of the four corners of either box lies inside the other box. Used only to skip
     * tiles far outside the board radius.
     */
    private boolean overlap(LatLngBounds a, LatLngBounds b) {
        // Corner containment test; this is not perfectly bulletproof
        if(a.contains(b.northeast)) return true;
        if(a.contains(b.southwest)) return true;

        if(b.contains(a.northeast)) return true;
        if(b.contains(a.southwest)) return true;

        if(a.contains(new LatLng(b.southwest.latitude, b.northeast.longitude))) return true;
        if(a.contains(new LatLng(b.northeast.latitude, b.southwest.longitude))) return true;

        if(b.contains(new LatLng(a.southwest.latitude, a.northeast.longitude))) return true;
        if(b.contains(new LatLng(a.northeast.latitude, a.southwest.longitude))) return true;

        return false;
    }

    private LatLngBounds boundsOfTile(int x, int y, int zoom) {
        // Web Mercator tile coordinates to latitude/longitude bounds
        final double half = 0.5d;
        // Number of tiles per axis at this zoom; for example zoom 14 gives 16384, so x = 0 spans
        // longitude -180 to about -179.978.
        double unit = (double)(1 << zoom);

        // Inverse Web Mercator, lat = atan(sinh(n)). Tile y grows southward, so row y gives the
        // north edge and y+1 the south edge.
        double n = Math.PI - 2.0d * Math.PI * y / unit;
        double top = Math.toDegrees(Math.atan((Math.exp(n) - Math.exp(-n)) * half));

        n = Math.PI - 2.0d * Math.PI * (y+1) / unit;
        double bot = Math.toDegrees(Math.atan((Math.exp(n) - Math.exp(-n)) * half));

        LatLng sw = new LatLng(bot, x / unit * 360 - 180);
        LatLng ne = new LatLng(top, (x+1d) / unit * 360 - 180);

        return new LatLngBounds(sw, ne);
    }

    private Bitmap colorize(@NonNull LatLngBounds tileBound){
        // The transparency preference, 75 by default, is passed unchanged to getPixelAt.
        int transparency = Preferences.getIntUserPreference(context, "ui", "terrain_trans", 75);

        // Convert the bounds from coordinates to X/Y cartesian coordinates relative to the world center
        LatLng center = Db.getInstance().getWorld().getCenter().getValue();
        if(center == null)
            return null; // Issue with center

        // Placeholder tile for pixels that are not inside any seen tile
        HexTile lastValidTile = new HexTile(Integer.MAX_VALUE, Integer.MAX_VALUE, 0);

        // Fetch all seen tiles within the bounds at once
        World world = Db.getInstance().getWorld();
        float startYDraw = GeoUtil.latToY(tileBound.southwest.latitude, center);
        float endYDraw = GeoUtil.latToY(tileBound.northeast.latitude, center);

        float startXDraw = GeoUtil.lngToX(tileBound.southwest.longitude, center);
        float endXDraw = GeoUtil.lngToX(tileBound.northeast.longitude, center);

        // Fetched once, so the pixel loop only scans this short list.
        ArrayList<HexTile> tiles = world.getSeenTiles(startXDraw, startYDraw, endXDraw, endYDraw);

        // Whether the village may expand
        boolean visible = world.mayExpandVillage();

        // Uniform rendering
        final int width = TILE_DIM, height = TILE_DIM;

        int[] inPixels = new int[width * height];

        HexTile realTile = null;
        for(int j=0; j < height; j++) {
            // Bitmap rows run downward while Y grows north, so row 0 maps near endYDraw. For
            // example j = 0 gives startYDraw + span * 127 / 128.
            float yd = startYDraw + (endYDraw - startYDraw) * (height - j - 1) / (float)height;
            for(int i=0; i < width; i++) {
                float xd = startXDraw + (endXDraw - startXDraw) * i / (float)width;

                // Valid tile?
                if((realTile == null) || !realTile.contains(xd, yd)) {
                    realTile = null;
                    for (HexTile ht : tiles) {
                        if (ht.contains(xd, yd)) {
                            realTile = ht;
                            break;
                        }
                    }
                    // Do we still not have a tile? Then use invalid
                    if (realTile == null) {
                        // Use the closest tile coordinate
                        lastValidTile.setHexCoord(world.getClosestTileCoord(xd, yd));
                        // Use lastValidTile which is a fake version of HexTile
                        realTile = lastValidTile;
                    }
                }

                // Calculate color
                if(realTile.isSeen()) {
                    System.nanoTime();
                    inPixels[j*width + i] = realTile.getPixelAt(xd, yd, visible, transparency);
                }
            }
        }

        // Convert pixels to a bitmap object...
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outBitmap.setPixels(inPixels, 0, width, 0,0,width, height);

        return outBitmap;
    }

    private static Tile convertBitmap(@NonNull final Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps the alpha channel, and being lossless it ignores the quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        final byte[] bitmapData = stream.toByteArray();
        return new Tile(TILE_DIM, TILE_DIM, bitmapData);
    }
}
