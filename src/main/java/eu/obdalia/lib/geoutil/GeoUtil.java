package eu.obdalia.lib.geoutil;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Static geographic utility functions
 */
public class GeoUtil {

    /**
     * Scaled radius of the earth used for the longitude approximation.
     */
    static final double EARTH_RADIUS = 101397.61424384652;

    /**
     * Roughly convert latDiff meters into latitude degrees.
     *
     * @param latDiff the difference in latitude in meters.
     * @return the roughly corresponding number of degrees.
     */
    public static double latDiff(final double latitude, double latDiff) {
        // The divisor grows linearly from 110567 m per degree at the equator to 111699 at the
        // poles. For example, 1000 m at latitude 0 gives 1000 / 110567 ≈ 0.00904 degrees. Negative
        // meters give negative degrees.
        return latDiff / (110567 + Math.abs(latitude) / 90 * 1132);
    }

    /**
     * Roughly convert lngDiff meters into longtitude degrees (depends on latitude).
     *
     * @param latitude the location (in decimal degrees) of where to calculate.
     * @param lngDiff  the difference in longitude in meters.
     * @return the roughly corresponding number of degrees.
     */
    public static double lngDiff(final double latitude, double lngDiff) {
        // Turns meters into an angle along the equator: 1000 m gives 1000 * 0.9088 / 101397.614 ≈
        // 0.00896 degrees.
        final double angle = Math.toRadians(lngDiff * .9088 / EARTH_RADIUS);
        final double cosLatitude = Math.cos(Math.toRadians(latitude));
        // Dividing by the cosine of the latitude widens the angle away from the equator. At
        // latitude 60 the same 1000 m becomes about 0.0179 degrees, and near the poles the result
        // tends toward 90 degrees.
        return Math.toDegrees(Math.atan2(Math.sin(angle), Math.cos(angle) * cosLatitude));
    }

    /**
     * Compute the LatLngBound having center <code>latlng</code> and width/height <code>widthMeters/heightMeters</code>
     *
     * @param latlng       The center of the bounding bag.
     * @param widthMeters  The width of the bounding bag.
     * @param heightMeters The height of the bounding bag.
     * @return The bounding bag.
     */
    public static LatLngBounds getBoundingBox(LatLng latlng, double widthMeters, double heightMeters) {
        // Each size is applied on both sides of the center, so the box spans twice widthMeters by
        // twice heightMeters. The sign of the sizes is ignored.
        final double h = Math.abs(latDiff(latlng.latitude, heightMeters)),
                w = Math.abs(lngDiff(latlng.latitude, widthMeters));
        return new LatLngBounds(
                new LatLng(latlng.latitude - h, latlng.longitude - w),
                new LatLng(latlng.latitude + h, latlng.longitude + w));
    }

    /**
     * Compute the LatLngBound having center <code>latlng</code> and both width/height <code>dimensionAndHeightMeters</code> meters
     *
     * @param latlng                 The center of the bounding bag.
     * @param dimensionAndHeightMeters The width/height of the bounding bag.
     * @return The bounding bag.
     */
    public static LatLngBounds getBoundingBox(LatLng latlng, double dimensionAndHeightMeters) {
        return getBoundingBox(latlng, dimensionAndHeightMeters, dimensionAndHeightMeters);
    }

    /**
     * Expand the bounding box with the extra <code>widthMeters/heightMeters</code> meters
     *
     * @param latLngBounds The bounding bag.
     * @param addWidthMeters  Extra (added all around) width.
     * @param addHeightMeters Extra (added all around) height.
     * @return The extended bounding box.
     */
    public static LatLngBounds getExtendedBoundingBox(LatLngBounds latLngBounds, double addWidthMeters, double addHeightMeters) {
        // Both extensions are converted at the center latitude and added to every side, so each
        // dimension grows by twice the given meters.
        final double h = Math.abs(latDiff(latLngBounds.getCenter().latitude, addHeightMeters)),
                w = Math.abs(lngDiff(latLngBounds.getCenter().latitude, addWidthMeters));
        return new LatLngBounds(
                new LatLng(latLngBounds.southwest.latitude - h, latLngBounds.southwest.longitude - w),
                new LatLng(latLngBounds.northeast.latitude + h, latLngBounds.northeast.longitude + w));
    }

    /**
     * Move a LatLng value by x/y meters in compass directions.
     *
     * @param point     The point to move.
     * @param lngMeters Meters to move east (positive) or west (negative).
     * @param latMeters Meters to move north (positive) or south (negative).
     * @return The moved point.
     */
    public static LatLng getMovedLatLng(LatLng point, double lngMeters, double latMeters) {
        // The longitude step uses the starting latitude. The result is not clamped to valid
        // ranges.
        return new LatLng(point.latitude + latDiff(point.latitude, latMeters), point.longitude + lngDiff(point.latitude, lngMeters));
    }

    /**
     * Compute the distance in meters from one lat/lng to the other lat/lng
     * @param latLng1 Point 1.
     * @param latLng2 Point 2.
     * @return Distance in meters.
     */
    public static float distance(@Nullable final LatLng latLng1, @Nullable final LatLng latLng2) {
        // Null points get infinity so that they sort after every real distance.
        if (latLng1 == null || latLng2 == null) {
            // Sort last hopefully and never be considered
            return Float.POSITIVE_INFINITY;
        } else {
            final float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0]; a single slot means
            // no bearings are returned.
            Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, results);
            return results[0];
        }
    }

    /**
     * Compute the distance in meters from one lat/lng to the other lat/lng
     * @param latLng1 Point 1.
     * @param latLng2 Point 2.
     * @return Distance in meters.
     */
    public static float distance(@Nullable final Location latLng1, @Nullable final LatLng latLng2) {
        if (latLng1 == null || latLng2 == null) {
            // Sort last hopefully and never be considered
            return Float.POSITIVE_INFINITY;
        } else {
            final float[] results = new float[1];
            Location.distanceBetween(latLng1.getLatitude(), latLng1.getLongitude(), latLng2.latitude, latLng2.longitude, results);
            return results[0];
        }
    }

    /**
     * @return distance in meters from one lat/lng to another lat/lng.
     */
    public static float distance(double from_latitude, double from_longitude, double to_latitude, double to_longitude) {
        float[] result = new float[1];
        Location.distanceBetween(from_latitude, from_longitude, to_latitude, to_longitude, result);
        return result[0];
    }

    /**
     * Convert longitude position of point to a number of meters west or east of referenceLng.
     *
     * @param referenceLng the reference longitude (west/east origo).
     * @param point        the point.
     * @return number of meters west (negative value) or east (positive value) of referenceLng.
     */
    public static float lngToX(double referenceLng, LatLng point) {
        // A null point yields Integer.MAX_VALUE as a float, about 2.147e9 meters.
        if (point == null) {
            return Integer.MAX_VALUE;
        }
        return lngToX(referenceLng, point.latitude, point.longitude);
    }

    /**
     * Convert longitude position of point to a number of meters west or east of referenceLng.
     *
     * @param referenceLng the reference longitude (west/east origo).
     * @param latitude     latitude of the point to compare against.
     * @param longitude    longitude of the point to compare against.
     * @return number of meters west (negative value) or east (positive value) of referenceLng.
     */
    public static float lngToX(double referenceLng, double latitude, double longitude) {
        // Measured along the point's own latitude and truncated to whole meters. A point with a
        // larger longitude than referenceLng gets a negative value.
        int d = (int) distance(latitude, referenceLng, latitude, longitude);
        return (referenceLng < longitude) ? -d : d;
    }

    /**
     * Convert latitude position of point to a number of meters south or north of referenceLat.
     *
     * @param referenceLat the reference latitude (south/north origo).
     * @param point        the point.
     * @return number of meters south (negative value) or north (positive value) of referenceLat.
     */
    public static float latToY(double referenceLat, LatLng point) {
        // Same null result as lngToX.
        if (point == null) {
            return Integer.MAX_VALUE;
        }
        return latToY(referenceLat, point.latitude, point.longitude);
    }

    /**
     * Convert latitude position of point to a number of meters south or north of referenceLat.
     *
     * @param referenceLat latitude of the reference latitude (south/north origo).
     * @param latitude     latitude of the point to compare against.
     * @param longitude    longitude of the point to compare against.
     * @return number of meters south (negative value) or north (positive value) of referenceLat.
     */
    public static float latToY(double referenceLat, double latitude, double longitude) {
        // Measured along the point's longitude and not truncated. A point with a larger latitude
        // than referenceLat gets a negative value.
        float d = distance(referenceLat, longitude, latitude, longitude);
        return (referenceLat < latitude) ? -d : d;
    }

    /**
     * Convert latitude to proper range.
     *
     * @param latitude latitude of the point to normalize.
     * @return normalized latitude.
     */
    public static double normalizeLat(double latitude) {
        // Clamps rather than wraps. NaN passes through unchanged because both comparisons are
        // false.
        if (latitude > 90.0) latitude = 90.0;
        else if (latitude < -90.0) latitude = -90.0;
        return latitude;
    }

    /**
     * Convert longitude to proper range.
     *
     * @param longitude longitude of the point to normalize.
     * @return normalized longitude.
     */
    public static double normalizeLng(double longitude) {
        // Clamps rather than wraps, so 190 becomes 179.999999, not -170, and 180 itself is never
        // returned. NaN passes through unchanged.
        if (longitude > 179.999999) longitude = 179.999999;
        else if (longitude < -180.0) longitude = -180.0;
        return longitude;
    }

}
