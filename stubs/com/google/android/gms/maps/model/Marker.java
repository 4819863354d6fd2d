/*
 * Stand-in for Google Play services' Marker: a point the code put on the map, with alpha and
 * tag. Markers are not drawn, so their image is not kept.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private float alpha = 1f;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker; remove() takes the marker out of owner.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        position = options.getPosition();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
