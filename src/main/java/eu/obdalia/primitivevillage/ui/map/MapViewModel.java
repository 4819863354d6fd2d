/*
 * Activity-scoped state for the map screen. When created, it loads the last played savegame into
 * the shared Db world, and it carries a scroll-to position that dialogs post and the map observes.
 * Loading is asynchronous through DiskIO. A failed read or parse of the primary file falls back
 * once to the backup file, and each failure is recorded in Crashlytics and reported through the
 * MessageQueue.
 */
package eu.obdalia.primitivevillage.ui.map;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.io.DiskIO;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.World;

import org.json.JSONException;
import org.json.JSONObject;

public class MapViewModel extends AndroidViewModel {
    /**
     * Written with postValue by setScrollToPos, so it may be set from any thread. If several
     * values are posted before delivery, observers only see the latest.
     */
    MutableLiveData<LatLng> scrollToPos = new MutableLiveData<>();
    // What the map shows, set by VisibleFilterFragment.
    boolean showNaturalResources = true, showInVillage = true, showOutsideVillage = true;

    public MapViewModel(@NonNull Application application) {
        super(application);

        // Load the last (used) game
        String lastGame = Preferences.getStringUserPreference(getApplication(), "ui", Constants.CURRENT_GAME, null);
        // With no stored game name nothing is loaded, and the Db world stays as it is.
        if(lastGame != null)
            tryLoad(lastGame, false);
    }

    /**
     * For folder "g1" the primary path is "g1.json" and the backup is "g1-backup.json", both under
     * SAVEGAME_FOLDER. The retry passes alternative=true, which stops further retries, so at most
     * two reads happen per call.
     */
    void tryLoad(@NonNull final String folder, final boolean alternative) {
        final String alternativePath = folder + "-backup.json";
        final String filePath = alternative ? alternativePath : folder + ".json";

        DiskIO.asyncReadFromFileOnDisk(getApplication(), Constants.SAVEGAME_FOLDER, filePath, new DiskIO.IOJSONDiskResult() {
            @Override
            public void onIODiskSuccess(@Nullable JSONObject jobj) {
                // The primary file is moved onto the backup path and the Db is marked updated only
                // when apply reports that the parsed world changed the Db world. A load from the
                // backup itself is never moved.
                try {
                    // Parse the world
                    World w = new World(getApplication(), jobj);

                    // Calculate village distances
                    w.calcVillageDistance();

                    // Any changes?
                    if (Db.getInstance().getWorld().apply(w)) {
                        // Move file to backup
                        if(!alternative)
                            DiskIO.asyncMoveFile(getApplication(), Constants.SAVEGAME_FOLDER, filePath, Constants.SAVEGAME_FOLDER, alternativePath, null);

                        // Set as updated
                        Db.getInstance().setUpdated();
                    }
                } catch (JSONException jsonException) {
                    // Parse failures get a "(B)" prefix on the message, while read failures in
                    // onIODiskFail get "(A)", so the two causes can be told apart.
                    FirebaseCrashlytics.getInstance().recordException(jsonException);
                    if(alternative) {
                        MessageQueue.addMessage(new Message("(B)" + getApplication().getString(R.string.mapFailedLoadingBackup), 0));
                    } else {
                        MessageQueue.addMessage(new Message("(B)" + getApplication().getString(R.string.mapFailedLoading), 0));
                        tryLoad(folder, true);
                    }
                }
            }

            @Override
            public void onIODiskFail(@Nullable JSONObject jobj, @NonNull Exception exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
                if(alternative) {
                    MessageQueue.addMessage(new Message("(A)" + getApplication().getString(R.string.mapFailedLoadingBackup), 0));
                } else {
                    MessageQueue.addMessage(new Message("(A)" + getApplication().getString(R.string.mapFailedLoading), 0));
                    tryLoad(folder, true);
                }
            }
        });
    }

    /**
     * Marks the Db as updated without changing the world itself.
     */
    void setShowUpdated() {
        Db.getInstance().setUpdated();
    }

    public LiveData<LatLng> getScrollToPos() {
        return scrollToPos;
    }

    public void setScrollToPos(LatLng pos) {
        scrollToPos.postValue(pos);
    }
}
