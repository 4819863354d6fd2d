/*
 * Stand-in for Google Play services' Polygon: an outline the code put on the map, with stroke
 * colour and tag.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {
    private final Collection<Polygon> owner;
    private int strokeColor;
    private Object tag;

    /**
     * Made by GoogleMap.addPolygon; remove() takes the polygon out of owner.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        strokeColor = options.getStrokeColor();
    }

    public void remove() {
        owner.remove(this);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setZIndex(float zIndex) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
