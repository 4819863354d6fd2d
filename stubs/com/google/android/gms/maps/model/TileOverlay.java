/*
 * Stand-in for Google Play services' TileOverlay: tiles from a provider laid over the map. The
 * plain map stand-in draws no tiles, so it caches none.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    public void clearTileCache() {
    }
}
