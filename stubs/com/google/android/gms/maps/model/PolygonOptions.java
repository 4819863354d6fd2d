/*
 * Stand-in for Google Play services' PolygonOptions: the stroke colour of a polygon to add.
 * Polygons are not drawn, so outline points and stroke width are not kept.
 */
package com.google.android.gms.maps.model;

public final class PolygonOptions {
    private int strokeColor = 0xFF000000;

    public PolygonOptions add(LatLng... points) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
