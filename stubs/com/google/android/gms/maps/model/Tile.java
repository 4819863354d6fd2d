/*
 * Stand-in for Google Play services' Tile: an image (PNG bytes) for one square of a tile
 * overlay. The image's own size sets how it is drawn, so width and height are not kept.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
