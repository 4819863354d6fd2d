/*
 * Stand-in for Google Play services' MapStyleOptions: a map style in JSON, read from a raw
 * resource. The map stand-in only checks that the resource can be read.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {
    private MapStyleOptions() {
    }

    /**
     * @throws android.content.res.Resources.NotFoundException if the resource cannot be read.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions();
        } catch (IOException e) {
            throw new android.content.res.Resources.NotFoundException(
                    "Cannot read raw resource " + resourceId + ": " + e);
        }
    }
}
