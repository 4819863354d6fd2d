/*
 * Backs the auto-mode dialog with Db's supporter status, the billing purchase lists and the
 * auto-mode deadline. setAutoMode and cancelAutoMode keep the "automode_until" preference, the
 * observed autoModeUntil LiveData and the location service in step.
 */
package eu.obdalia.primitivevillage.ui.auto;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import eu.obdalia.lib.location.TimeControlledForegroundService;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.PVBilling;
import eu.obdalia.primitivevillage.PVLocationService;
import eu.obdalia.primitivevillage.data.Db;

import java.util.List;

public class AutoViewModel extends AndroidViewModel {

	PVBilling billing;
	Db db;

	/**
	 * Deadline as epoch milliseconds, or null after a cancel; it starts unset.
	 */
	MutableLiveData<Long> autoModeUntil = new MutableLiveData<>();

	public AutoViewModel(Application application) {
		super(application);

		db = Db.getInstance();
		billing = db.getBilling(application);

	}

	boolean isSupporter() { return db.isSupporter(); }

	LiveData<List<Purchase>> getInAppPurchases() { return billing.getInAppPurchases(); }

	LiveData<List<Purchase>> getSubsPurchases() { return billing.getSubsPurchases(); }

	public LiveData<Long> getAutoModeUntil() {
		return autoModeUntil;
	}

	void setAutoMode(int minutes) {
		// Example: 30 minutes adds 30 * 60 * 1000 = 1,800,000 ms to the current time.
		long enableUntil = System.currentTimeMillis() + minutes * 60 * 1000;
		Preferences.setLongUserPreference(getApplication(), "ui", "automode_until", enableUntil);
		autoModeUntil.setValue(enableUntil);
		startLocationService(TimeControlledForegroundService.START);
	}

	void cancelAutoMode() {
		Preferences.removePreference(getApplication(), "ui", "automode_until", false);
		autoModeUntil.setValue(null);
		// Stopping also goes through startService; the intent action tells the service what to do.
		startLocationService(TimeControlledForegroundService.STOP);
	}

	private void startLocationService(String action) {
		getApplication().startService(new Intent(getApplication(), PVLocationService.class).setAction(action));
	}
}
