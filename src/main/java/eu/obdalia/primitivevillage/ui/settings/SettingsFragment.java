/*
 * Shows a settings dialog that ties each control to a stored user preference in the "ui" group. On
 * creation each control shows the stored value, or a default when none is stored. Any change is
 * saved at once, with no confirm step. A few settings take effect straight away: showing resource
 * numbers, map tilt and the night mode. A language change only sets a flag, and the activity is
 * recreated when the dialog is dismissed so the new language is applied. The reset button hands
 * the menu reset to the database singleton.
 */
package eu.obdalia.primitivevillage.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import eu.obdalia.lib.lang.ActivityWithLang;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.map.MapFragment;

public class SettingsFragment extends PVDialog {

    private SettingsViewModel mViewModel;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    // Set when the language is changed so the activity is recreated on dismiss
    private boolean recreate = false;

    // Checkboxes and the preferences they correspond to
    private static final int[] CHECKBOX_VIEW_IDS = new int[] {
        R.id.settingsResourceNumbers,
        R.id.settingsNotifPop,
        R.id.settingsNotifFamine,
        R.id.settingsNotifTrade,
        R.id.settingsNotifBuildingVillageIdle,
        R.id.settingsNotifBuildingOutsideIdle,
        R.id.settingsNotifChat,
        R.id.settingsMapTilt,
        R.id.settingsShowWelcome
    };
    /**
     * Index i in CHECKBOX_VIEW_IDS, checkBoxViews, CHECKBOX_PREF_NAME and CHECKBOX_DEFAULT refers
     * to the same checkbox. A new checkbox needs an entry at the same position in each array. A
     * missing entry throws an index error, and a misplaced one saves to the wrong preference.
     */
    private CheckBox[] checkBoxViews = new CheckBox[CHECKBOX_VIEW_IDS.length];
    /**
     * Preference keys, in the same order as the view ids.
     */
    private static final String[] CHECKBOX_PREF_NAME = new String[] {
            "resource_numbers",
            "pop",
            "famine",
            "trade_done",
            "building_idle",
            "building_idle_outside",
            "notify_chat",
            "map_tilt",
            "show_welcome"
    };
    /**
     * Values used when nothing is stored yet. Only the first entry, resource numbers, starts
     * unchecked.
     */
    private static final boolean[] CHECKBOX_DEFAULT = new boolean[] {
            false, true, true, true, true, true, true, true, true
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the scope of the ViewModel to the associated Activity so all fragments and viewmodel
        // instances run in the same context
        mViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

        // The view is not attached to the container here, because the fragment framework attaches
        // the returned view itself.
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        // Checkboxes
        for (int i=0; i<CHECKBOX_VIEW_IDS.length; i++) {
            // Final so it can be used in the lambda
            final String prefName = CHECKBOX_PREF_NAME[i];
            // Assign the view and set the checkbox according to preference
            checkBoxViews[i] = view.findViewById(CHECKBOX_VIEW_IDS[i]);
            // The stored value is set before the listener is attached, so this initial setChecked
            // does not trigger a save.
            checkBoxViews[i].setChecked(Preferences.getBooleanUserPreference(getContext(),
                    "ui", prefName, CHECKBOX_DEFAULT[i]));
            // Save preference when it is changed
            checkBoxViews[i].setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Each toggle is written immediately, so closing the dialog any way keeps the
                // change.
                Preferences.setBooleanUserPreference(getContext(), "ui", prefName, isChecked);
                // Maybe more actions needed specifically for one of them
                if (prefName.equals("resource_numbers"))
                    Resource.updateShowResourceNumbers(getContext());
                // Map tilt is applied through a static setter, so it affects the map without
                // passing through this dialog's view model.
                if (prefName.equals("map_tilt"))
                    MapFragment.setTiltMap(isChecked);
            });
        }

        // Max resource markers
        MaterialAutoCompleteTextView maxResourceMarkersView = view.findViewById(R.id.settingMaxMarkers);
        // Limit number of markers to something reasonable
        Integer[] maxResourceMarkerList = new Integer[] {250, 500, 1000, 2000};
        ArrayAdapter<Integer> maxMarkersAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, maxResourceMarkerList);
        maxResourceMarkersView.setAdapter(maxMarkersAdapter);
        // The stored value is shown with filter false, so typing the text does not narrow the
        // dropdown list. A stored value outside the list is still shown as text.
        maxResourceMarkersView.setText(Integer.toString(Preferences.getIntUserPreference(getContext(),
                "ui", "max_resource_markers", 500)), false);
        maxResourceMarkersView.setOnItemClickListener((parent, view1, position, id) -> {
            // The adapter returns the Integer from the list, e.g. position 2 gives 1000.
            Integer number = maxMarkersAdapter.getItem(position);
            Preferences.setIntUserPreference(getContext(), "ui", "max_resource_markers", number);
        });

        // Terrain "transparency"
        MaterialAutoCompleteTextView terrainTransView = view.findViewById(R.id.settingTerrainTrans);
        // Only these entries can be picked. When nothing is stored, 75 is shown.
        Integer[] terrainTransList = new Integer[] {0, 25, 50, 62, 75, 82, 87, 100};
        ArrayAdapter<Integer> terrainTransAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, terrainTransList);
        terrainTransView.setAdapter(terrainTransAdapter);
        terrainTransView.setText(Integer.toString(Preferences.getIntUserPreference(getContext(),
                "ui", "terrain_trans", 75)), false);
        terrainTransView.setOnItemClickListener((parent, view1, position, id) -> {
            Integer number = terrainTransAdapter.getItem(position);
            Preferences.setIntUserPreference(getContext(), "ui", "terrain_trans", number);
        });

        // Color mode
        MaterialAutoCompleteTextView colorModeView = view.findViewById(R.id.settingColorMode);
        String[] colorModes = new String[] {
                getString(R.string.settingsColorModeFollow),
                getString(R.string.settingsColorModeBright),
                getString(R.string.settingsColorModeDark)
        };
        colorModeView.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, colorModes));
        // The stored value is an index that works for both colorModes and ACTUAL_COLOR_MODES, so
        // both arrays must keep the same order. For example, a stored 5 fails the range check and
        // falls back to 0, the follow-system choice.
        int currentColorMode = Preferences.getIntUserPreference(getContext(),
                "ui", "color_mode", 0);
        if (currentColorMode<0 || currentColorMode>=ACTUAL_COLOR_MODES.length)
            currentColorMode = 0; // Fall back to the first mode
        colorModeView.setText(colorModes[currentColorMode], false);
        colorModeView.setOnItemClickListener((parent, view1, position, id) -> {
            // The list position is saved as the index, e.g. picking the third entry saves 2 and
            // applies MODE_NIGHT_YES right away.
            Preferences.setIntUserPreference(getContext(),
                    "ui", "color_mode", position);
            AppCompatDelegate.setDefaultNightMode(ACTUAL_COLOR_MODES[position]);
        });

        // Locale
        MaterialAutoCompleteTextView locale = view.findViewById(R.id.settingsLocale);
        ((ActivityWithLang)(getActivity())).setupMaterialAutoCompleteTextView(
                locale, R.string.settingsLanguageDefault, v -> recreate = true
        );

        // Reset menu
        View resetMenu = view.findViewById(R.id.settingResetMenu);
        resetMenu.setOnClickListener(v -> {
            // The database performs the reset and gets the context it needs. The dialog itself
            // shows no change.
            Db.getInstance().resetMenu(getContext());
        });

        // Close
        View close = view.findViewById(R.id.settingsClose);
        close.setOnClickListener(v -> dismiss());

        return view;
    }

    // Night modes matching the color mode choices
    public static int[] ACTUAL_COLOR_MODES = new int[] {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES,
    };

    /**
     * super runs first so the dialog finishes dismissing. The activity is then recreated only if
     * the language callback set the flag.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (recreate) {
            // Recreate the activity to apply the new language
            getActivity().recreate();
        }
    }

}
