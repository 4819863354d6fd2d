/*
 * Holds state shared by the account dialogs through the activity scope: the mode picked in
 * AccountFragment and the email awaiting confirmation in AccountRecoverFragment. onCreateView
 * queues a load of the player's account only when Db has none yet.
 */
package eu.obdalia.primitivevillage.ui.account;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.network.AccountLoadMeAction;

public class AccountViewModel extends AndroidViewModel {

	/**
	 * SET and RECOVER are the two values of recoverType that the dialogs compare against.
	 */
	public static int SET = 1;
	public static int RECOVER = 2;
	MutableLiveData<Integer> recoverType = new MutableLiveData<>();
	String emailToSet = null;

	public AccountViewModel(Application application) {
		super(application);
	}

	void onCreateView() {
		boolean hasAccountDetails = (Db.getInstance().getMyAccount().getValue() != null);
		// Only load account if we need to
		if(!hasAccountDetails){
			PVNetwork.getInstance(getApplication()).addAction(new AccountLoadMeAction());
		}
	}

	public MutableLiveData<Integer> getRecoverType() {
		return recoverType;
	}

	public void setRecoverType(int recoverType) {
		// postValue applies the value later on the main thread, so getValue may briefly return the
		// previous mode.
		this.recoverType.postValue(recoverType);
	}

	public String getEmailToSet() {
		return emailToSet;
	}

	public void setEmailToSet(String emailToSet) {
		this.emailToSet = emailToSet;
	}
}
