/*
 * Shows the beta notice as a dialog. When the close button is tapped and the accept box is ticked,
 * it stores false under the "ui"/"beta" user preference, then dismisses the dialog either way.
 */
package eu.obdalia.primitivevillage.ui.beta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class BetaFragment extends PVDialog {

    public static BetaFragment newInstance() {
        return new BetaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.beta_fragment, container, false);
        root.findViewById(R.id.betaClose)
            .setOnClickListener((View v) -> {
                // The checkbox is read inside the click handler, so its state at the moment of
                // closing is what counts.
                CheckBox accept = root.findViewById(R.id.betaAccept);
                if (accept.isChecked()) {
                    Preferences.setBooleanUserPreference(getContext(),
                        "ui", "beta", false);
                }
                // The dialog is dismissed whether or not the box was ticked; only the preference
                // write depends on it.
                dismiss();
            });
        return root;
    }
}
