/*
 * Stand-in for Google Play services' TileOverlay: tiles from a provider laid over the map. Each
 * tile is asked of the provider once and kept, decoded, until clearTileCache.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {
    private final TileProvider tileProvider;
    /** Decoded tiles by "zoom/x/y"; null for NO_TILE. */
    private final Map<String, Bitmap> cache = new HashMap<>();

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
    }

    /**
     * The image of tile x, y at zoom, or null to draw nothing. A null tile (not available yet) is
     * not kept, so it is asked for again at the next draw.
     */
    public Bitmap getTileBitmap(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!cache.containsKey(key)) {
            Tile tile = tileProvider.getTile(x, y, zoom);
            if (tile == null) return null;
            cache.put(key, tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
        }
        return cache.get(key);
    }

    public void clearTileCache() {
        cache.clear();
    }
}
