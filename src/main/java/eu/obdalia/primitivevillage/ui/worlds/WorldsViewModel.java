/*
 * Holds the saved worlds read from the save-game folder and signals each reload. tryLoad reads
 * every file asynchronously; on success it replaces the list contents in place and posts the
 * current time to listUpdated, which observers use as a change trigger. Loading starts in the
 * constructor and can be run again, as after a deletion. A failure is reported to Crashlytics and
 * leaves the list unchanged.
 */
package eu.obdalia.primitivevillage.ui.worlds;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.io.DiskIO;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;
import java.util.List;

public class WorldsViewModel extends AndroidViewModel
{
    /**
     * Never reassigned, so references handed out by getList stay valid across reloads.
     */
    ArrayList<World> list = new ArrayList<>();

    MutableLiveData<Long> listUpdated = new MutableLiveData<>();

    public WorldsViewModel(Application application) {
        super(application);
        tryLoad();
    }

    ArrayList<World> getList()
    {
        return this.list;
    }

    public LiveData<Long> getListUpdated() {
        return this.listUpdated;
    }

    void tryLoad()
    {
        DiskIO.asyncReadAllInFolderOnDisc(getApplication(),
                Constants.SAVEGAME_FOLDER, World.class, new DiskIO.IODiskResult<World>() {
                    @Override
                    public void onIODiskSuccess(List<World> data) {
                        list.clear();
                        list.addAll(data);
                        // postValue can be called from any thread, so the disk callback can signal
                        // observers without switching to the main thread.
                        listUpdated.postValue(System.currentTimeMillis());
                    }

                    @Override
                    public void onIODiskFail(World value, Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
    }
}
