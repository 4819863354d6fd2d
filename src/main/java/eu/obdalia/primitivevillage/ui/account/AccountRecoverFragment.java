/*
 * Runs a two-step email flow in a dialog: the user enters an email, asks for a code, then enters
 * the four-character code to confirm. The mode in the shared AccountViewModel picks the title and
 * whether the recover or the set-email network actions are queued. Requests only go out through
 * PVNetwork and MessageQueue; the dialog learns the outcome by watching Db's account and closes
 * once the account's email equals the email the send-code click stored in the view model.
 */
package eu.obdalia.primitivevillage.ui.account;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.network.AccountEmailConfirmAction;
import eu.obdalia.primitivevillage.network.AccountEmailSendCodeAction;
import eu.obdalia.primitivevillage.network.AccountRecoverConfirmAction;
import eu.obdalia.primitivevillage.network.AccountRecoverSendCodeAction;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class AccountRecoverFragment extends PVDialog {

	private AccountViewModel mViewModel;

	EditText emailView, codeView;
	Button sendMeCodeButton, confirmCodeButton;

	// Remember for this session we have request code
	boolean hasRequestedCode = false;

	public static AccountRecoverFragment newInstance() {
		return new AccountRecoverFragment();
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		mViewModel =  new ViewModelProvider(requireActivity()).get(AccountViewModel.class);

		View view = inflater.inflate(R.layout.account_recover_fragment, container, false);

		TextView titleView = view.findViewById(R.id.accountRecoverTitle);

		emailView = view.findViewById(R.id.accountRecoverEmail);
		codeView = view.findViewById(R.id.accountRecoverCode);

		sendMeCodeButton = view.findViewById(R.id.accountRecoverEmailSubmit);
		confirmCodeButton = view.findViewById(R.id.accountRecoverSubmitCode);

		// One watcher serves both fields, so any edit re-evaluates both buttons together.
		TextWatcher textWatcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}
			@Override public void afterTextChanged(Editable editable) { }
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				updateButtons();
			}
		};
		emailView.addTextChangedListener(textWatcher);
		codeView.addTextChangedListener(textWatcher);

		mViewModel.getRecoverType().observe(getViewLifecycleOwner(), (type) -> {
			// Any value other than RECOVER, including SET, shows the set-email title.
			titleView.setText(getString((type == AccountViewModel.RECOVER)? R.string.accountRecoverAccount : R.string.accountSetEmail));
		});

		// Send me a code
		sendMeCodeButton.setOnClickListener((v) -> {
			hideKeyboard(v);
			String email = emailView.getText().toString().trim();
			// The button is only enabled for a valid email, but the check is repeated here and
			// reported through the message queue.
			if(!checkEmail(email)){
				MessageQueue.addMessage(new Message(getString(R.string.accountInvalidEmail), -1));
				return;
			}
			// Request code remotely
			PVNetwork.getInstance(getContext()).addAction(isRecover() ? new AccountRecoverSendCodeAction(email) : new AccountEmailSendCodeAction(email));
			// Remember the email that we are confirming
			mViewModel.setEmailToSet(email);

			// Show message
			MessageQueue.addMessage(new Message(getString(R.string.accountRecoverRequestingCode), -1));

			// Once set, updateButtons keeps the send button disabled for the life of this dialog
			// instance, so a second code can only be requested after reopening it.
			hasRequestedCode = true;
			sendMeCodeButton.setEnabled(false);
		});

		// Confirm code
		confirmCodeButton.setOnClickListener((v) -> {
			hideKeyboard(v);
			String email = emailView.getText().toString().trim();
			if(!checkEmail(email)){
				MessageQueue.addMessage(new Message(getString(R.string.accountInvalidEmail), -1));
				return;
			}
			String code = codeView.getText().toString().trim();
			// Confirm code remotely
			PVNetwork.getInstance(getContext()).addAction(isRecover() ? new AccountRecoverConfirmAction(email, code) : new AccountEmailConfirmAction(email, code));
			// Show message
			MessageQueue.addMessage(new Message(getString(R.string.accountRecoverSending), -1));
			// Only this button is disabled; the next edit to either field runs updateButtons and
			// can enable it again.
			confirmCodeButton.setEnabled(false);
		});


		view.findViewById(R.id.accountRecoverClose).setOnClickListener( (v) -> dismiss() );

		Db.getInstance().getMyAccount().observe(getViewLifecycleOwner(), (account) -> {
			// Close this window if emails match
			if(mViewModel.getEmailToSet() != null && account != null && mViewModel.getEmailToSet().equals(account.getEmail())) {
				// Forgotten once confirmed, so a dialog opened later stays open
				mViewModel.setEmailToSet(null);
				// Dismissal comes from the account update, not the confirm click, so a code that
				// leaves the account email unchanged keeps the dialog open.
				dismiss();
			}
		});

		// Sets the first button state, since the watchers only fire on later edits.
		updateButtons();

		return view;
	}

	void updateButtons(){
		// Check email
		String email = emailView.getText().toString().trim();
		boolean emailOk = checkEmail(email);
		sendMeCodeButton.setEnabled(!hasRequestedCode && emailOk );

		String code = codeView.getText().toString().trim().replace(" ","");
		// Spaces are stripped before counting, so "12 34" counts as four and enables confirm when
		// the email is valid.
		confirmCodeButton.setEnabled(code.length() == 4 && emailOk);
	}

	boolean isRecover() {
		// Reads the mode set by AccountFragment; both click handlers choose their action class
		// from it.
		return mViewModel.getRecoverType().getValue() == AccountViewModel.RECOVER;
	}

	boolean checkEmail(String email) {
		// Check so email is longer than 4 characters and has a "@"
		return email.length() > 4 && email.contains("@");
	}

	private void hideKeyboard(View view) {
		// Below API 23 the keyboard is left as it is.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}
}
