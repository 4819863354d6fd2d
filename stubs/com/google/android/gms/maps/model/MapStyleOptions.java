/*
 * Stand-in for Google Play services' MapStyleOptions: a map style in JSON, read from a raw
 * resource. The plain map stand-in keeps it without applying it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * @throws android.content.res.Resources.NotFoundException if the resource cannot be read.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new MapStyleOptions(out.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException e) {
            throw new android.content.res.Resources.NotFoundException(
                    "Cannot read raw resource " + resourceId + ": " + e);
        }
    }

    public String getJson() {
        return json;
    }
}
