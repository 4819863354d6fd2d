/*
 * Holds the coordinate of the hex tile that the tile dialogs act on. It resolves that coordinate
 * to a tile from the world's seen tiles in Db.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.XY;

public class HexTileViewModel extends AndroidViewModel {
    MutableLiveData<XY> hexCoord = new MutableLiveData<>();

    public HexTileViewModel(Application app) {
        super(app);
    }

    public LiveData<XY> getHexCoord() {
        return hexCoord;
    }

    public void setHexCoord(XY xy) {
        // postValue hands the coordinate to the main thread later, so getValue can still return
        // the previous coordinate right after this call.
        hexCoord.postValue(xy);
    }

    /**
     * Gets the currently selected tile
     */
    HexTile getSelectedHexTile() {
        XY coord = hexCoord.getValue();
        // Before any coordinate has arrived there is no selection, and null is returned.
        if (coord == null) {
            return null;
        }
        return Db.getInstance().getWorld().getSeenTile(coord);
    }
}
