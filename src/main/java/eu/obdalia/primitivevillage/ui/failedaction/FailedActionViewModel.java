/*
 * Adapts the PVNetwork singleton for the failed-action dialog. Retry takes the first failed action
 * off the failed list and queues it again through addAction. Cancel takes it off and discards it.
 */
package eu.obdalia.primitivevillage.ui.failedaction;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.PVNetwork;

public class FailedActionViewModel extends AndroidViewModel {
    PVNetwork network;

    public FailedActionViewModel(Application application) {
        super(application);
        network = PVNetwork.getInstance(getApplication());
    }

    NetworkAction getFirstFailed() {
        return network.getFirstFailed();
    }

    LiveData<Long> getFailedUpdated() {
        return network.getFailedUpdated();
    }

    void retry() {
        // When nothing was removed, nothing is re-added.
        NetworkAction action = network.removeFirstFailed();
        if (action == null)
            return;
        network.addAction(action);
    }

    void cancel() {
        network.removeFirstFailed();
    }
}
