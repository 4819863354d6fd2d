/*
 * Welcome dialog whose close button can turn off future showings. When the hide box is checked, it
 * stores show_welcome as false in the ui preferences.
 */
package eu.obdalia.primitivevillage.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class WelcomeFragment extends PVDialog {

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_fragment, container, false);

        view.findViewById(R.id.welcomeClose).setOnClickListener(view1 -> {
            // Check if we want to hide it in the future
            CheckBox cb = view.findViewById(R.id.welcomeHide);
            // An unchecked box writes nothing, so an earlier false is never reset to true here.
            if(cb.isChecked()) {
                // Disable it
                Preferences.setBooleanUserPreference(getContext(), "ui", "show_welcome", false);
            }
            dismiss();
        });

        return view;
    }

}
