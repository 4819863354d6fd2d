/*
 * Stand-in for Google Play services' UiSettings: the map's built-in controls. The plain map
 * stand-in has none.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * The plain map has no toolbar, so this changes nothing.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
