/*
 * Holds the largest population increase to offer as LiveData; setMaxInc posts it, so observers
 * receive it later on the main thread.
 */
package eu.obdalia.primitivevillage.ui.popinc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PopIncViewModel extends ViewModel {

    MutableLiveData<Integer> maxInc = new MutableLiveData<>();

    public LiveData<Integer> getMaxInc() {
        return maxInc;
    }

    public void setMaxInc(int max) {
        this.maxInc.postValue(max);
    }
}
