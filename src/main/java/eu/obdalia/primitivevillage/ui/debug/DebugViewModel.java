/*
 * Moves the shared world's last-updated time back 3600000 ms, one hour, for debugging.
 */
package eu.obdalia.primitivevillage.ui.debug;

import androidx.lifecycle.ViewModel;

import eu.obdalia.primitivevillage.data.Db;

public class DebugViewModel extends ViewModel {

    void back1Hour() {
        Db.getInstance().getWorld().debugModifyLastUpdated(-3600000L);
    }
}
