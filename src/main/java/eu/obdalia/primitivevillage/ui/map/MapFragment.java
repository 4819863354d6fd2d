package eu.obdalia.primitivevillage.ui.map;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.data.XY;
import eu.obdalia.primitivevillage.ui.beta.BetaFragment;
import eu.obdalia.primitivevillage.ui.popinc.PopIncFragment;
import eu.obdalia.primitivevillage.ui.popinc.PopIncViewModel;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fragment showing the game board on a map.
 */
public class MapFragment extends Fragment implements
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnGroundOverlayClickListener {

    static final int DEFAULT_ZOOM = 17;
    static final int DEFAULT_TILT = 60;
    /**
     * Colors are ARGB. The out-of-range alpha is 0x00, so those hexes are fully transparent; the
     * center cross alpha is 0x66, about 40 %.
     */
    static final int RANGE_POLYGON_COLOR = 0xFF339933;
    static final int OUT_OF_RANGE_POLYGON_COLOR = 0x00993333;
    static final int CENTER_OF_VILLAGE_POLYGON_COLOR = 0x66993300;

    static boolean tiltMap = true;

    private MapViewModel mViewModel;
    private GoogleMap googleMap;
    private Marker userMarker;
    private boolean zoomedToUserPos = false;
    private boolean followMode = false;
    private HashMap<String, Marker> markers;
    private Polygon centerOfVillagePolygon;
    private ArrayList<Polygon> rangePolygons;
    private TileOverlay tileoverlay;
    private BackgroundTileProvider backgroundTileProvider;
    final private String USER_MARKER_TAG = "userMarker";
    private boolean mapUpdateNeededAfterScroll = false;
    private long mapLastUpdated = 0;  // Last update, Epoch ms.
    private XY displayedRangeTile;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        mViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is where we obtain the map. We must use the childFragmentManager.
        SupportMapFragment supportMapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.mapView);
        if (supportMapFragment != null)
            supportMapFragment.getMapAsync(callback);

        // tiltMap is static, so the preference value is shared by all instances and reread each
        // time the view is created.
        tiltMap = Preferences.getBooleanUserPreference(getContext(), "ui", "map_tilt", true);

        // Locate to user location and enable/disable follow mode.
        view.findViewById(R.id.mapMyLocationButton).setOnClickListener(v -> {
            scrollToPos(PVLocationSingleton.getInstance().getUserLatLng());
            if (followMode) {
                MessageQueue.addMessage(new Message(getString(R.string.mapFollowModeDisabled), -1));
                followMode = false;
            }
        });
        view.findViewById(R.id.mapMyLocationButton).setOnLongClickListener(v -> {
            MessageQueue.addMessage(new Message(getString(R.string.mapFollowModeEnabled), -1));
            scrollToPos(PVLocationSingleton.getInstance().getUserLatLng());
            followMode = true;
            return true;
        });
    }

    /**
     * Called when the map is ready to be used.
     */
    private OnMapReadyCallback callback = googleMap -> {
        this.googleMap = googleMap;

        // Disable points of interest. This is done by loading a style.
        // Use night mode layout if set.
        int styleId = ImageUtil.usingDarkMode(getContext()) ?
                R.raw.map_style_dark_hide_poi : R.raw.map_style_hide_poi;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), styleId));
        googleMap.setIndoorEnabled(false);

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnGroundOverlayClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        // Any camera movement flags the map as stale; updateMap() clears the flag, and
        // updateAnimations() uses it to refresh during scrolling.
        googleMap.setOnCameraMoveListener(() -> {
            mapUpdateNeededAfterScroll = true;
        });

        // Add background map.
        backgroundTileProvider = new BackgroundTileProvider(getActivity().getApplicationContext());
        tileoverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(backgroundTileProvider));
        // Forces existing tiles to be requested again from the new provider.
        tileoverlay.clearTileCache();

        // Register for events when the world has changed.
        Db.getInstance().getWorld().getCenter().observe(getViewLifecycleOwner(), latLng -> {
            // The world has changed or board was reset.
            // Remove markers and return to the first execution state.
            if (markers != null) {
                for (Marker marker : markers.values()) marker.remove();
                markers.clear();
            }
            if (rangePolygons != null) {
                for (Polygon polygon : rangePolygons) polygon.remove();
                rangePolygons.clear();
                // The list is now empty, so updateRangePolygons() takes its recreate branch
                // regardless of displayedRangeTile.
                onLocationChanged();  // To add rangePolygons as needed.
            }
            moveVillageCenterPolygon();
            tileoverlay.clearTileCache();
            // Move the main map to the center.
            World world = Db.getInstance().getWorld();
            XY centerCoord = world.getCenterArea();
            if (centerCoord != null) {
                scrollToPos(HexTile.getTileCenter(latLng, centerCoord));
            } else {
                scrollToPos(latLng);
            }
            if (world.getInventory() != null && !world.getInventory().isEmpty())
                world.autoDropAtVillageIfNear(this);
            // Update markers will display the new board.
            updateMap();
        });

        Db.getInstance().getWorld().getCenterAreaUpdated().observe(getViewLifecycleOwner(), updated -> {
            moveVillageCenterPolygon();
        });

        // Register for events when the database has changed.
        Db.getInstance().getUpdated().observe(getViewLifecycleOwner(), updated -> {
            updateMap();
        });

        // Register for events when map requests to scroll to coordinates.
        mViewModel.getScrollToPos().observe(getViewLifecycleOwner(), latLng -> {
            scrollToPos(latLng);
        });

        PVLocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), location -> {
            onLocationChanged();
        });

        // Make sure map is updated after first load.
        updateMap();
    };


    /**
     * The no-argument Handler binds to the looper of the creating thread, so the runnable runs on
     * the main thread.
     */
    Handler animationHandler = new Handler();
    final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Graphical animation and general background jobs.
            updateAnimations(animationCounter++);
            // Reschedules itself; onPause removes the pending callback to stop the loop.
            animationHandler.postDelayed(this, 500);
        }
    };
    long animationCounter = 0;

    @Override
    public void onResume() {
        super.onResume();

        PVLocationSingleton.getInstance().startLocationUpdates();

        World world = Db.getInstance().getWorld();
        world.updateToNow(false);
        // Image caches are cleared after updateToNow() so building images are redrawn for the
        // updated state.
        world.clearAllBuildingImageCaches();

        checkPopIncrease();

        // Regular refresh of map if needed.
        animationHandler.postDelayed(animationRunnable, 500);

        if (!PVLocationSingleton.getInstance().hasLocationPermissions(getContext())) {
            // We do not have permission to access device location.
            // Show a custom fragment requesting permissions.
            FragmentManager fm = getChildFragmentManager();
            // The tag check keeps repeated resumes from stacking copies of the same dialog.
            if (fm.findFragmentByTag(LocationFragment.class.getName()) == null)
                LocationFragment.newInstance().show(fm, LocationFragment.class.getName());
        }

        if (Preferences.getBooleanUserPreference(getContext(), "ui", "show_welcome", true)) {
            // Show welcome message.
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(WelcomeFragment.class.getName()) == null)
                WelcomeFragment.newInstance().show(fm, WelcomeFragment.class.getName());
        }

        if (Preferences.getBooleanUserPreference(getContext(), "ui", "beta", true)) {
            // Show beta message.
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(BetaFragment.class.getName()) == null)
                BetaFragment.newInstance().show(fm, BetaFragment.class.getName());
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        PVLocationSingleton.getInstance().stopLocationUpdates();
        animationHandler.removeCallbacks(animationRunnable);
        // Save database if something has changed.
        Db.getInstance().getWorld().saveIfNeeded(getContext());
    }


    /**
     * Called when gps updates user location.
     */
    private void onLocationChanged() {
        // Update user marker and other location related tasks.
        World world = Db.getInstance().getWorld();

        LatLng userPos = PVLocationSingleton.getInstance().getUserLatLng();
        if (userPos == null) {
            if (userMarker != null) {
                userMarker.remove();
                userMarker = null;
            }
            if (rangePolygons != null) clearRangePolygons();
        } else {
            // Add a hidden event if none was added in the last four hours.
            if (world.getLastHiddenEventOfAction(Event.TIME_LOG, System.currentTimeMillis() - 4 * 3600 * 1000) == null) {
                long gpsTime = PVLocationSingleton.getInstance().getLastLocationTime();
                world.addHiddenEvent((new Event(Event.TIME_LOG)).setGPSTime(gpsTime));
            }

            if (userMarker == null) {
                // With no map yet, this returns before range hexes, tile visiting and automode
                // run; they are retried on the next location update.
                if (googleMap == null) return;
                userMarker = googleMap.addMarker(new MarkerOptions()
                        .position(userPos)
                        .icon(ImageUtil.vectorToBitmapDesc(getContext(), R.drawable.user_marker)));
                userMarker.setTag(USER_MARKER_TAG);
            } else {
                // Modify user marker position if changed.
                if (!userMarker.getPosition().equals(userPos))
                    userMarker.setPosition(userPos);
            }

            updateRangePolygons(userPos);

            boolean changed = Db.getInstance().getWorld().visitAndSeeTiles(getContext(), userPos);
            if (changed) {
                tileoverlay.clearTileCache();
                updateMap();
            }

            if (!zoomedToUserPos) {
                scrollToPos(userPos);
                zoomedToUserPos = true;
            }

            if (followMode) {
                scrollToPos(userPos);
            }
        }

        if (world.getInventory() != null && !world.getInventory().isEmpty())
            world.autoDropAtVillageIfNear(this);

        PVLocationSingleton.getInstance().runAutoActions(getContext(), this);
    }


    /**
     * Move the polygon showing the center area.
     */
    private void moveVillageCenterPolygon() {
        if (centerOfVillagePolygon != null) {
            centerOfVillagePolygon.remove();
            centerOfVillagePolygon = null;
        }
        showVillageCenterPolygon();
    }

    /**
     * Show the center area of the village.
     */
    private void showVillageCenterPolygon() {
        // Creates the cross only once; moveVillageCenterPolygon() removes the old one first to
        // force a redraw at the new center area.
        if (centerOfVillagePolygon != null) return;

        World world = Db.getInstance().getWorld();
        LatLng centerPos = world.getCenter().getValue();
        if (centerPos == null) return;

        XY centerCoord = world.getCenterArea();
        // With no center area set, the cross is drawn at tile 0,0.
        int x = 0;
        int y = 0;
        if (centerCoord != null) {
            x = centerCoord.x;
            y = centerCoord.y;
        }
        centerOfVillagePolygon = googleMap.addPolygon(new PolygonOptions().add()
                .strokeColor(CENTER_OF_VILLAGE_POLYGON_COLOR)
                .strokeWidth(4)
                .add(HexTile.getCross(centerPos, x, y, 0.5)));
        // Z order: center cross 1, range hexes 2, click flash 10, so the flash always draws on
        // top.
        centerOfVillagePolygon.setZIndex(1);
        centerOfVillagePolygon.setTag("c");
    }


    private void updateRangePolygons(LatLng userPos) {
        // Range polygons are tagged with their tile coordinate.
        World world = Db.getInstance().getWorld();
        LatLng centerPos = world.getCenter().getValue();
        // Show no range if user is far away.
        if (GeoUtil.distance(centerPos, userPos) > Constants.BOARD_MAX_RADIUS) {
            clearRangePolygons();
        } else {
            HexTile userHexTile = world.getSeenTile(userPos);
            if (userHexTile == null) {
                clearRangePolygons();
            } else {
                PVLocationSingleton pvlocationSingleton = PVLocationSingleton.getInstance();
                // We have to add or update hex polygons.
                // Is it the same coordinate?
                if (rangePolygons != null && rangePolygons.size() > 0) {
                    // displayedRangeTile is always set whenever the list is filled, so it is
                    // non-null on this branch.
                    if (!displayedRangeTile.equals(userHexTile.getHexCoord())) {
                        // User has moved, we have to remove all range polygons.
                        for (Polygon polygon : rangePolygons) polygon.remove();
                        rangePolygons.clear();
                    } else {
                        // Color each hex depending on whether the user is in range of it.
                        for (Polygon polygon : rangePolygons) {
                            // Every range polygon gets its XY tag when created below, so this cast
                            // holds.
                            XY coord = (XY) polygon.getTag();
                            LatLng center = HexTile.getTileCenter(centerPos, coord);
                            CharSequence errorMsg = pvlocationSingleton.getInRangeWarning(center);
                            int color = errorMsg == null? RANGE_POLYGON_COLOR : OUT_OF_RANGE_POLYGON_COLOR;
                            if (polygon.getStrokeColor() != color) polygon.setStrokeColor(color);
                        }
                    }
                }
                // Covers both cases: an empty list after the user moved to another tile, and null
                // after clearRangePolygons().
                if (rangePolygons == null || rangePolygons.size() == 0) {
                    // Must add or recreate range polygons.
                    if (rangePolygons == null)
                        rangePolygons = new ArrayList<>();
                    for (XY coord : userHexTile.getTileCoordsSelfAndAround()) {
                        LatLng center = HexTile.getTileCenter(centerPos, coord);
                        CharSequence errorMsg = pvlocationSingleton.getInRangeWarning(center);
                        Polygon polygon = googleMap.addPolygon(new PolygonOptions().add()
                                .strokeColor(errorMsg == null ? RANGE_POLYGON_COLOR : OUT_OF_RANGE_POLYGON_COLOR)
                                .strokeWidth(4)
                                .add(HexTile.getHexagon(centerPos, coord.x, coord.y,
                                        1.0)));
                        polygon.setZIndex(2);
                        polygon.setTag(coord);
                        rangePolygons.add(polygon);
                    }
                    displayedRangeTile = userHexTile.getHexCoord();
                }
            }
        }
    }

    private void clearRangePolygons() {
        if (rangePolygons == null) return;
        for (Polygon polygon : rangePolygons) polygon.remove();
        // Set to null rather than cleared, so the world-change observer skips its rebuild until a
        // location update creates new polygons.
        rangePolygons = null;
    }

    @Override
    public void onMapClick(@NonNull LatLng latLng) {
        // Open the tile if it has been seen.
        HexTile hexTile = Db.getInstance().getWorld().getSeenTile(latLng);
        if (hexTile != null) {
            hexTileClicked(hexTile.getHexCoord());
        } else {
            // Info about location.
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(LocationFragment.class.getName()) == null)
                LocationFragment.newInstance().show(fm, LocationFragment.class.getName());
        }
    }

    @Override
    public void onMapLongClick(@NonNull LatLng latLng) {
        // A long click behaves exactly like a short click.
        onMapClick(latLng);
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // Get the tag of the clicked marker.
        Object tag = marker.getTag();

        // There are two kinds of tags. XY on HexTile or String for constant stuff
        // like USER_MARKER.
        if (tag instanceof XY) {
            hexTileClicked((XY) tag);
            // true consumes the click. The user marker branch falls through to false, which lets
            // the map's default marker behavior run as well.
            return true;
        } else if (tag instanceof String && tag.equals(USER_MARKER_TAG)) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(UserMarkerFragment.class.getName()) == null)
                UserMarkerFragment.newInstance().show(fm, UserMarkerFragment.class.getName());
        } else {
            // These should not happen.
            Log.d("CLICK", "onMarkerClick on unknown marker:" + marker);
        }
        return false;
    }
    @Override
    public void onGroundOverlayClick(GroundOverlay groundOverlay) {
        // Ground overlay clicks are ignored.
    }

    @Override
    public void onCameraIdle() {
        // Called both for follow mode and if user scrolls.
        updateMap();
    }

    /**
     * Update marker overlays and any other map details. Depending on zoom level filter.
     */
    void updateMap() {
        // Both values are reset before the early returns, so a call made before the map or center
        // exists still counts as an update and clears the scroll flag.
        mapLastUpdated = System.currentTimeMillis();
        mapUpdateNeededAfterScroll = false;

        // Early return. Map never really initiated. No update to do.
        if (googleMap == null) return;

        World world = Db.getInstance().getWorld();
        if (world == null) return;

        LatLng centerPos = Db.getInstance().getWorld().getCenter().getValue();
        // Early return. Wait for map to be initiated.
        if (centerPos == null) {
            // Without a center the markers cannot be positioned, so all of them are removed until
            // a center exists.
            if (markers != null) {
                for (Marker marker : markers.values()) marker.remove();
                markers.clear();
            }
            return;
        }

        // Maximum amount of resource markers on the map.
        int maxResourceMarkers = Preferences.getIntUserPreference(getContext(),
                "ui", "max_resource_markers", 500);

        if (markers == null) {
            markers = new HashMap<>();
        }

        // Get the corners of the current camera view in LatLng format.
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // Remove markes that are not visible anymore.
        Iterator<Map.Entry<String, Marker>> iter = markers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Marker> entry = iter.next();
            if (!latLngBounds.contains(entry.getValue().getPosition())) {
                entry.getValue().remove();
                iter.remove();
            }
        }

        float zoom = googleMap.getCameraPosition().zoom;
        // Zoom 16 is the threshold for resource markers; the zoom < 16 removal test below must
        // stay in step with it.
        boolean showingDiscovered = zoom >= 16;
        // Get seen and discovered tiles or only the ones with buildings?
        ArrayList<HexTile> hexTiles;
        if (showingDiscovered) {
            hexTiles = world.getSeenTiles(latLngBounds);
        } else {
            // Only show markers for the tiles that we have placed a building.
            hexTiles = world.getBuildingTiles();
            // Reduce amount of markers shown if we have a huge amount of orphaned markers.
            if (markers.size() > hexTiles.size()) {
                for (Marker marker : markers.values()) marker.remove();
                markers.clear();
            }
        }

        if (hexTiles != null) {
            // We need the exact border.
            RectF validBounds = new RectF(
                    GeoUtil.lngToX(latLngBounds.southwest.longitude, centerPos) -
                            1.0f,
                    GeoUtil.latToY(latLngBounds.southwest.latitude, centerPos) -
                            1.0f,
                    GeoUtil.lngToX(latLngBounds.northeast.longitude, centerPos) +
                            1.0f,
                    GeoUtil.latToY(latLngBounds.northeast.latitude, centerPos) +
                            1.0f);
            // Traverse all tiles that may be (partially) visible.
            for (HexTile hexTile : hexTiles) {
                // Early check. Ignore tiles out of view.
                if (!validBounds.contains((float) hexTile.xCenter, (float) hexTile.yCenter)) continue;
                // Search for six resource markers and one building marker and add as needed.
                String hexHashKey = hexTile.hashKeyString();
                Resource[] tileResource = hexTile.getDisplayResourceIcons();
                boolean occupiedTile = hexTile.getOccupiedWarning(getContext()) != null;

                // Each tile has six resource slots. The getDisplayResourceIcons() array is indexed
                // 0..5 here, so when it is non-null it must hold at least six entries.
                for (int marker6 = 0; marker6 < 6; marker6++) {
                    // The key for the resource markers is the hexCoord + a number,
                    // the key for the building marker is hexCoord only.
                    String markerKey = hexHashKey + "_" + marker6;
                    Marker marker = markers.get(markerKey);
                    // Remove marker if not needed!
                    if (marker != null &&
                            (tileResource == null || tileResource[marker6] == null ||
                                    zoom < 16)) {
                        marker.remove();
                        markers.remove(markerKey);
                    }
                    // Is marker needed?
                    if (tileResource != null &&
                            tileResource[marker6] != null &&
                            showingDiscovered) {
                        // Yes, alter or add the marker.
                        LatLng newMarkerPos = hexTile.getMarker6Pos(centerPos, marker6);
                        if (marker == null) {
                            // The cap counts every entry in the map, building markers included.
                            // Once it is reached, new resource markers are skipped until some go
                            // out of view.
                            if (markers.size() < maxResourceMarkers) {
                                // Markers outside the visible bounds would be removed again by the
                                // pruning loop on the next update, so they are not created at all.
                                if (latLngBounds.contains(newMarkerPos)) {
                                    BitmapDescriptor markerBitmap = tileResource[marker6].
                                            getBMD(getContext(), (int) tileResource[marker6].getAmount());
                                    Marker newMarker = googleMap.addMarker(
                                            new MarkerOptions()
                                                    .position(newMarkerPos)
                                                    .icon(markerBitmap));
                                    // The XY tag is what onMarkerClick uses to open the tile, for
                                    // resource and building markers alike.
                                    newMarker.setTag(hexTile.getHexCoord());
                                    if (occupiedTile) {
                                        newMarker.setAlpha(0.5f);
                                    }
                                    markers.put(markerKey, newMarker);
                                }
                            }
                        } else {
                            // Marker already exist.
                            // Modify marker position if position has changed.
                            if (!marker.getPosition().equals(newMarkerPos))
                                marker.setPosition(newMarkerPos);
                            // != binds tighter than ^, so this is (alpha differs from 1) XOR
                            // occupied, true only when the current alpha disagrees with the
                            // occupied state. For example, alpha 1.0 on an occupied tile gives
                            // false ^ true = true and the marker is dimmed; alpha 0.5 on an
                            // occupied tile gives true ^ true = false and nothing is touched.
                            boolean needChangeAlpha = marker.getAlpha() != 1.0F ^ occupiedTile;
                            if (needChangeAlpha) {
                                marker.setAlpha(occupiedTile ? .5f : 1f);
                            }
                        }
                    }
                }
                // Search and update building marker.
                Building building = hexTile.getBuilding();
                Marker markerBuilding = markers.get(hexHashKey);
                if (building != null) {
                    // Yes, alter or add the marker.
                    LatLng newMarkerPos = hexTile.getTileCenter(centerPos);
                    if (markerBuilding == null) {
                        if (latLngBounds.contains(newMarkerPos)) {
                            // Add markers for the buildings,
                            Marker newMarkerBuilding = googleMap.addMarker(
                                    building.getMarkerOptions(getContext()).position(newMarkerPos));
                            newMarkerBuilding.setTag(hexTile.getHexCoord());
                            // Make building transparent if size is 0,
                            // meaning it is in the building process.
                            newMarkerBuilding.setAlpha(building.getSize() == 0 ? 0.5f : 1f);
                            markers.put(hexHashKey, newMarkerBuilding);
                        }
                    } else {
                        // Marker already exists.
                        // Update image?
                        if (building.getAndResetMarkerImageNeedsUpdate())
                            markerBuilding.setIcon(building.getBitmapDescriptor(getContext()));
                        // Modify marker position if position has changed.
                        if (!markerBuilding.getPosition().equals(newMarkerPos))
                            markerBuilding.setPosition(newMarkerPos);
                        // Same XOR test as for resource markers: the alpha is rewritten only when
                        // "not fully opaque" and "size is 0" disagree, so unchanged markers are
                        // not touched on every update.
                        boolean needChangeAlpha = (markerBuilding.getAlpha() != 1f) ^ (building.getSize() == 0);
                        if (needChangeAlpha) {
                            markerBuilding.setAlpha(building.getSize() == 0 ? 0.5f : 1f);
                        }
                    }
                } else if (markerBuilding != null) {
                    // Should not be any building at this tile! Remove marker!
                    markerBuilding.remove();
                    markers.remove(hexHashKey);
                }
            }
        }

        // Draws the center cross once the center becomes known, if it could not be drawn earlier.
        if (centerOfVillagePolygon == null) showVillageCenterPolygon();
    }

    /**
     * Called when a HexTile is clicked. Flashes the tile and opens it if it has been seen.
     */
    private void hexTileClicked(XY coord) {
        if (coord == null) return;
        // Make the clicked tile flash for 0.5 sec.
        Polygon clickedTile = googleMap.addPolygon(new PolygonOptions().add()
                .strokeColor(Color.BLACK)
                .strokeWidth(4)
                .add(HexTile.getHexagon(Db.getInstance().getWorld().getCenter().getValue(),
                        coord.x, coord.y, 0.99)));
        clickedTile.setZIndex(10);
        // The black outline is removed after 500 ms.
        getView().postDelayed(() -> clickedTile.remove(), 500);

        // Check if tile is undiscovered or not. Return if undiscovered.
        HexTile hexTile = Db.getInstance().getWorld().getSeenTile(coord);
        if (hexTile != null) {
            // Open the tile fragment.
            new ViewModelProvider(requireActivity()).get(HexTileViewModel.class).setHexCoord(coord);
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(HexTileFragment.class.getName()) == null)
                HexTileFragment.newInstance().show(getChildFragmentManager(), HexTileFragment.class.getName());
        }
    }

    /**
     * Scroll to position, zooming in to at least the default zoom.
     */
    void scrollToPos(LatLng latLng) {
        if (googleMap != null && latLng != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            // Starting from the current position keeps the bearing, and the tilt when tilting is
            // off.
            CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
            builder.target(latLng);
            // Zoom is only raised to the default, never lowered, so a closer view is kept.
            if (cameraPosition.zoom < DEFAULT_ZOOM)
                builder.zoom(DEFAULT_ZOOM);
            if (tiltMap)
                builder.tilt(DEFAULT_TILT);
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }
    }

    /**
     * This is the general animation method that is run in regular intervals
     * from runnable.
     */
    void updateAnimations(long counter) {
        // The runnable fires every 500 ms and increments the counter, so counter % 4 is every 2 s,
        // % 20 every 10 s and % 120 every 60 s. 120 is a multiple of 20, so nesting the minute
        // check inside the 10 s block loses no ticks. The counter starts at 0, so the first tick
        // runs every branch at once.
        if (counter % 4 == 0) {
            // Every two seconds.
            // Is a map update needed due to large movement since last update?
            if (mapUpdateNeededAfterScroll &&
                    mapLastUpdated < (System.currentTimeMillis() - 1000)) {
                updateMap();
            }
        }
        if (counter % 20 == 0) {
            // Every ten seconds.
            // Do we need to redraw images for buildings with dynamic images?
            boolean needMapUpdate = false; // Set true if any of the image caches has expired.
            World world = Db.getInstance().getWorld();
            if (world.buildingsCache != null) {
                for (Building building : world.buildingsCache) {
                    // clearImageCacheIfExpired() must stay on the left of ||. Swapping the
                    // operands would short-circuit once one cache expired and leave the remaining
                    // buildings' expired caches uncleared.
                    if (building.clearImageCacheIfExpired() || needMapUpdate) {
                        needMapUpdate = true;
                    }
                }
            }
            if (needMapUpdate) updateMap();

            if (counter % 120 == 0) {
                // Every minute.
                // Update events and perform any check that needs to be done regularly.
                world.updateToNow(false);
                world.saveIfNeeded(getContext());

                // Possible that we need Pop Inc?
                checkPopIncrease();
            }
        }


    }

    void checkPopIncrease() {
        // Possible that we need Pop Inc?
        int production = Db.getInstance().getWorld().mayIncreasePopulationAmount(getContext());
        if (production > 0) {
            // Show fragment for new population
            new ViewModelProvider(requireActivity()).get(PopIncViewModel.class).setMaxInc(production);
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(PopIncFragment.class.getName()) == null)
                PopIncFragment.newInstance().show(fm, PopIncFragment.class.getName());
        }
    }

    /**
     * Clear tile cache, causing it to redraw.
     */
    public void clearTileCache() {
        if (tileoverlay != null) {
            tileoverlay.clearTileCache();
        }
    }

    public static void setTiltMap(boolean tiltMap) {
        MapFragment.tiltMap = tiltMap;
    }
}
