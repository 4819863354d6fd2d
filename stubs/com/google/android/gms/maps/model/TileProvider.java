/*
 * Stand-in for Google Play services' TileProvider: gives the image of the tile at x, y and zoom
 * (Web Mercator tile numbering), NO_TILE for none, or null for not available yet.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
