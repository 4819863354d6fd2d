/*
 * Offers a timed auto mode in a dialog, open to supporters only. Four checkboxes are stored as
 * boolean user preferences under "ui", and four duration buttons hand their minutes to
 * AutoViewModel.setAutoMode. update() rebuilds the screen from the view model whenever the in-app
 * purchases, subscriptions or auto-mode deadline change, so supporter status gates every control
 * and non-supporters get a shop button instead.
 */
package eu.obdalia.primitivevillage.ui.auto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.shop.ShopFragment;

import java.util.Date;

public class AutoFragment extends PVDialog {

	/**
	 * The three checkbox arrays are read by the same index, so the id, preference name and default
	 * at position i describe one option; they must keep the same length and order.
	 */
	private static final int[] CHECKBOX_VIEW_IDS = {R.id.autoPickUp, R.id.autoRecenter, R.id.autoExpand, R.id.autoImprove};
	private static final String[] CHECKBOX_PREF_NAME = {"auto_pickup", "auto_recenter", "auto_expand", "auto_improve"};
	private static final boolean[] CHECKBOX_DEFAULT = { false, false, false, false};

	/**
	 * Also paired by index: the button at position i sets auto mode for TIME_VIEW_TIMES[i]
	 * minutes, e.g. autoTime60 for 60.
	 */
	private static final int[] TIME_VIEW_IDS  = {R.id.autoTime15, R.id.autoTime30, R.id.autoTime60, R.id.autoTime120};
	private static final int[] TIME_VIEW_TIMES  = {15, 30, 60, 120};

	private AutoViewModel mViewModel;

	private TextView supporterInfo;
	private Button supporterButton;
	private CheckBox[] checkBoxViews = new CheckBox[CHECKBOX_VIEW_IDS.length];
	private Button[] timeButtons = new Button[TIME_VIEW_IDS.length];
	private TextView enabledUntil;
	private Button cancelButton;

	public static AutoFragment newInstance() {
		return new AutoFragment();
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		mViewModel =  new ViewModelProvider(requireActivity()).get(AutoViewModel.class);

		View view = inflater.inflate(R.layout.auto_fragment, container, false);

		supporterInfo = view.findViewById(R.id.autoSupporter);
		supporterButton = view.findViewById(R.id.autoSupporterButton);

		enabledUntil = view.findViewById(R.id.autoEnabledUntil);
		cancelButton = view.findViewById(R.id.autoCancelButton);

		// Set views and click listeners for the time duration buttons
		for( int i = 0; i < TIME_VIEW_IDS.length; i++) {
			timeButtons[i] = view.findViewById(TIME_VIEW_IDS[i]);
			// Copied into a final local so each lambda keeps its own index rather than the loop
			// variable.
			final int index = i;
			timeButtons[i].setOnClickListener( (v) -> mViewModel.setAutoMode(TIME_VIEW_TIMES[index]));
		}

		// Set views and read previous preferences for the options
		for( int i = 0; i < CHECKBOX_VIEW_IDS.length; i++) {
			final String pref_name = CHECKBOX_PREF_NAME[i];

			checkBoxViews[i] = view.findViewById(CHECKBOX_VIEW_IDS[i]);
			// The stored value is applied before the listener is attached, so restoring the box
			// does not write the preference back.
			checkBoxViews[i].setChecked(Preferences.getBooleanUserPreference(getContext(), "ui", pref_name, CHECKBOX_DEFAULT[i]));
			checkBoxViews[i].setOnCheckedChangeListener( (buttonView, isChecked) ->
					Preferences.setBooleanUserPreference(getContext(), "ui", pref_name, isChecked));
		}

		supporterButton.setOnClickListener( (v) -> {
			FragmentManager fm = getChildFragmentManager();
			// The tag check stops repeated taps from opening several shop dialogs.
			if(fm.findFragmentByTag(ShopFragment.class.getName()) == null )
				ShopFragment.newInstance().show( fm, ShopFragment.class.getName());
		});

		cancelButton.setOnClickListener( (v) -> mViewModel.cancelAutoMode());
		view.findViewById(R.id.autoClose).setOnClickListener( (v) -> dismiss() );

		// Either purchase list changing re-runs update, which re-reads isSupporter.
		mViewModel.getInAppPurchases().observe(getViewLifecycleOwner(), (list) -> update());
		mViewModel.getSubsPurchases().observe(getViewLifecycleOwner(), (list) -> update());

		mViewModel.getAutoModeUntil().observe(getViewLifecycleOwner(), (autoModeUntil) -> {
			update();
		});


		return view;
	}

	void update() {
		boolean isSupporter = mViewModel.isSupporter();
		// A non-supporter sees no deadline or cancel button even if a deadline is set.
		Long enabledUntilValue = ( isSupporter )? mViewModel.getAutoModeUntil().getValue() : null ;

		supporterInfo.setVisibility((isSupporter)? View.GONE : View.VISIBLE);
		supporterButton.setVisibility((isSupporter)? View.GONE : View.VISIBLE);

		for(CheckBox c: checkBoxViews)
			c.setEnabled(isSupporter);
		for(Button b: timeButtons)
			b.setEnabled(isSupporter);

		if(enabledUntilValue != null) {
			// The deadline in milliseconds is wrapped in a Date and formatted by the string
			// resource.
			enabledUntil.setText(getString(R.string.autoEnabledUntil, new Date(enabledUntilValue)));
		}
		enabledUntil.setVisibility((enabledUntilValue != null)? View.VISIBLE : View.GONE);
		cancelButton.setVisibility((enabledUntilValue != null)? View.VISIBLE : View.GONE);

	}


}
