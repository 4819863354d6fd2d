/*
 * Holds the help dialog's page number. postValue delivers it to observers later on the main
 * thread, so it can be called from any thread.
 */
package eu.obdalia.primitivevillage.ui.help;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HelpViewModel extends ViewModel {

    MutableLiveData<Integer> episode = new MutableLiveData<>();

    public LiveData<Integer> getEpisode() {
        return episode;
    }

    public void setEpisode(int value) {
        episode.postValue(value);
    }
}
