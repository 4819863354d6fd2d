/*
 * Stand-in for Google Play services' map Projection: converts between points of the map's view
 * and LatLng, Web Mercator at the camera's zoom with 256 dp tiles, the camera target in the
 * middle of the view. Tilt and bearing are ignored.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /**
     * @param width  Width of the view in pixels.
     * @param height Height of the view in pixels.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerX = worldX(camera.target);
        centerY = worldY(camera.target);
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreen(0, 0);
        LatLng southeast = fromScreen(width, height);
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, southeast.longitude)));
    }

    LatLng fromScreen(float x, float y) {
        double wx = centerX + x - width / 2.0;
        double wy = centerY + y - height / 2.0;
        double n = Math.PI - 2.0 * Math.PI * wy / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), wx / worldSize * 360.0 - 180.0);
    }

    /**
     * A point east or west of the target is placed the short way round the world.
     */
    PointF toScreen(LatLng latLng) {
        double dx = worldX(latLng) - centerX;
        if (dx > worldSize / 2) dx -= worldSize;
        else if (dx < -worldSize / 2) dx += worldSize;
        return new PointF((float) (dx + width / 2.0),
                (float) (worldY(latLng) - centerY + height / 2.0));
    }

    /**
     * The Web Mercator tiles at zoom that the view shows: {west x, north y, east x, south y}. West
     * and east are not wrapped round the world.
     */
    int[] visibleTiles(int zoom) {
        double size = worldSize / (1 << zoom);
        return new int[] {(int) Math.floor((centerX - width / 2.0) / size), (int) Math.floor((centerY - height / 2.0) / size),
                (int) Math.floor((centerX + width / 2.0) / size), (int) Math.floor((centerY + height / 2.0) / size)};
    }

    /**
     * Where tile x, y at zoom lies in the view.
     */
    RectF tileRect(int x, int y, int zoom) {
        double size = worldSize / (1 << zoom);
        double left = x * size - centerX + width / 2.0;
        double top = y * size - centerY + height / 2.0;
        return new RectF((float) left, (float) top, (float) (left + size), (float) (top + size));
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
