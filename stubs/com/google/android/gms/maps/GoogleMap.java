/*
 * Stand-in for Google Play services' map renderer: keeps what the code puts on the map
 * (markers, polygons, tile overlays), the camera and the listeners, and turns taps on the
 * map's view into marker or map clicks. It draws the tile overlays on the view's plain
 * background; markers and polygons stay undrawn.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /**
     * A tap this close to a marker's position, in dp, clicks the marker.
     */
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true if the click was consumed. The map does nothing more either way.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;

    /**
     * @param view The view the map shows in; its size and density set the projection.
     */
    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * The plain map has no base map to style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /**
     * The plain map has no indoor maps, so this changes nothing.
     */
    public void setIndoorEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * No ground overlays can be added, so none is ever clicked.
     */
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay tileOverlay = new TileOverlay(options);
        tileOverlays.add(tileOverlay);
        return tileOverlay;
    }

    /**
     * Draws the tiles of each overlay that cover the view, at the camera's whole zoom.
     */
    void drawTiles(Canvas canvas) {
        Projection projection = getProjection();
        int zoom = (int) camera.zoom;
        int count = 1 << zoom;
        int[] tiles = projection.visibleTiles(zoom);
        for (TileOverlay overlay : tileOverlays) {
            for (int x = tiles[0]; x <= tiles[2]; x++) {
                for (int y = Math.max(tiles[1], 0); y <= Math.min(tiles[3], count - 1); y++) {
                    Bitmap bitmap = overlay.getTileBitmap(Math.floorMod(x, count), y, zoom);
                    if (bitmap != null) canvas.drawBitmap(bitmap, null, projection.tileRect(x, y, zoom), null);
                }
            }
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera at once. The camera-move and then the camera-idle listener run later on
     * the main looper, as after an animation.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * Uses the view's size, or the display's while the view has not been laid out.
     */
    public Projection getProjection() {
        android.util.DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width, height, metrics.density);
    }

    /**
     * A tap at x, y of the view goes to the marker-click listener with the last added marker
     * within MARKER_TOUCH_RADIUS_DP, else to the map-click listener with its LatLng.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float radius = MARKER_TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF p = projection.toScreen(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius) {
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreen(x, y));
    }

    void onLongTap(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    /**
     * For tests: routes a tap at point the way a tap on the view there goes (see onTap).
     */
    public void performClick(LatLng point) {
        PointF p = getProjection().toScreen(point);
        onTap(p.x, p.y);
    }

    /**
     * For tests: the markers on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * For tests: the polygons on the map, in the order added.
     */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }
}
