package eu.obdalia.primitivevillage;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.location.GenericLocationSingleton;
import eu.obdalia.primitivevillage.data.HexTile;

public class PVLocationSingleton extends GenericLocationSingleton {
    public static PVLocationSingleton getInstance() {
        return getInstance(PVLocationSingleton.class);
    }

    @Override
    protected int getUserRange() {
        // Allowed range is one full tile width (twice the half width), truncated to whole meters.
        return (int) (2 * HexTile.halfTileMaxWidth);
    }

    @Override
    protected CharSequence getInRangeWarningDistance(Context context, float curDistance, double reqDistance) {
        // Without a context no resources are available, so the raw unrounded numbers are shown.
        if (context == null) {
            return curDistance + " > " + reqDistance;
        }
        String meter = context.getString(R.string.generalDistanceM);
        // Current distance is rounded up and the required distance down. When current exceeds
        // required, the shown numbers always keep that order, e.g. 119.3 vs 119.1 shows "120m >
        // 119m".
        return String.format(context.getString(R.string.locationGetCloser) + "\n" +
                "%1$.0f" + meter + " > %2$.0f" + meter, Math.ceil(curDistance), Math.floor(reqDistance));
    }

    @Override
    protected CharSequence getInRangeWarningTime(Context context, long seconds) {
        if (context == null) {
            return "wait " + seconds;
        }
        return context.getString(R.string.locationStayInRangeForTime) + "\n" + context.getString(R.string.generalTimeSeconds, seconds);
    }

    @Override
    public CharSequence getInRangeWarning(LatLng location) {
        return super.getInRangeWarning(location);
    }
}
