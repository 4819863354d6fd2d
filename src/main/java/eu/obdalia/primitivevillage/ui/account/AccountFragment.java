/*
 * Shows the player's account in a dialog: an editable name, the email, and buttons that open the
 * email-setting or account-recovery dialog. The activity-scoped AccountViewModel loads the account
 * when Db has none, and update() keeps the views in step with Db's account LiveData. A save click
 * only queues a network action, so the new name appears once the account LiveData changes.
 */
package eu.obdalia.primitivevillage.ui.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Account;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.network.AccountSetNameAction;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class AccountFragment extends PVDialog {

	private AccountViewModel mViewModel;

	EditText nameView;
	Button nameButton;
	TextView emailView;

	public static AccountFragment newInstance() {
		return new AccountFragment();
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Scoped to the activity, so AccountRecoverFragment gets this same instance and reads the
		// mode chosen here.
		mViewModel =  new ViewModelProvider(requireActivity()).get(AccountViewModel.class);

		mViewModel.onCreateView();

		View view = inflater.inflate(R.layout.account_fragment, container, false);

		nameView = view.findViewById(R.id.accountName);
		nameButton = view.findViewById(R.id.accountSetName);

		emailView = view.findViewById(R.id.accountEmail);

		view.findViewById(R.id.accountClose).setOnClickListener( (v) -> dismiss() );
		view.findViewById(R.id.accountEmailButton).setOnClickListener( (v) -> {
			// SET makes the child dialog set an email on this account; RECOVER, below, makes it
			// recover an account by email.
			mViewModel.setRecoverType(AccountViewModel.SET);

			FragmentManager fm = getChildFragmentManager();
			// The class-name tag lookup keeps a quick double tap from stacking two recover
			// dialogs.
			if(fm.findFragmentByTag(AccountRecoverFragment.class.getName()) == null )
				AccountRecoverFragment.newInstance().show( fm, AccountRecoverFragment.class.getName());
		});
		view.findViewById(R.id.accountMergeButton).setOnClickListener( (v) -> {
			mViewModel.setRecoverType(AccountViewModel.RECOVER);

			FragmentManager fm = getChildFragmentManager();
			if(fm.findFragmentByTag(AccountRecoverFragment.class.getName()) == null )
				AccountRecoverFragment.newInstance().show( fm, AccountRecoverFragment.class.getName());
		});

		Db.getInstance().getMyAccount().observe(getViewLifecycleOwner(), (account) -> {
			update(account);
		});

		// Fills the views at once from the current value, before the name watcher is attached.
		update( Db.getInstance().getMyAccount().getValue() );

		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
				// Nothing to do here
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String newName = nameView.getText().toString().trim().toLowerCase();

				// Get current account from database
				Account account = Db.getInstance().getMyAccount().getValue();
				// Both sides are lowercased, so typing "Bob" over a stored "bob" leaves the button
				// disabled.
				String currentName = (account != null && account.getName() != null)? account.getName().toLowerCase() : null;

				// Names with the reserved prefix are not allowed
				boolean prefixNotAllowed = newName.startsWith("user");
				if (prefixNotAllowed)
					nameView.setError(getString(R.string.accountReservedPrefix, "user"));
				else
					nameView.setError(null);

				nameButton.setEnabled(!prefixNotAllowed && !newName.equals(currentName));

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Nothing to do here
			}
		});

		// The name is sent trimmed but in its typed case.
		nameButton.setOnClickListener( (v) -> {
			// Set name and disable button
			PVNetwork.getInstance(getContext()).
					addAction(new AccountSetNameAction(nameView.getText().toString().trim()));
			nameButton.setEnabled(false);
		});

		return view;
	}

	void update(Account account) {
		if(account != null && account.getName() != null) {
			// setText fires the name watcher, which may enable the button; the setEnabled calls
			// below run after it and keep the button off until the user edits.
			nameView.setText(account.getName());
			nameView.setError(null);
			nameView.setEnabled(true);
			nameButton.setEnabled(false);
		} else {
			// Without an account name the field shows the loading text and is locked.
			nameView.setText(R.string.generalLoading);
			nameView.setEnabled(false);
			nameButton.setEnabled(false);
		}
		if(account != null && account.getEmail() != null)
			emailView.setText(account.getEmail());
	}

}
