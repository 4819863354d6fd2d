/*
 * Dialog with three checkboxes that switch map layers on or off: natural resources, buildings in
 * the village and buildings outside it. It reads and writes the flags directly on a MapViewModel
 * scoped to the activity, so the map screen sees the same values. Each change calls setShowUpdated
 * so observers can redraw. The close button only dismisses the dialog, since every toggle has
 * already been applied.
 */
package eu.obdalia.primitivevillage.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class VisibleFilterFragment extends PVDialog {

    MapViewModel mViewModel;

    public static VisibleFilterFragment newInstance() {
        return new VisibleFilterFragment();
    }

    CheckBox naturalResources;
    CheckBox buildingsOther;
    CheckBox buildingsInVillage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity rather than this dialog, so the flags outlive the dialog and are
        // shared with the map's other fragments.
        mViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);

        View view = inflater.inflate(R.layout.visible_filter_fragment, container, false);
        naturalResources = view.findViewById(R.id.visibleFilterNaturalResources);
        buildingsInVillage = view.findViewById(R.id.visibleFilterVillageBuildings);
        buildingsOther = view.findViewById(R.id.visibleFilterOtherBuildings);
        // The initial states are set before any listener is attached, so filling in the checkboxes
        // does not set the flags again or call setShowUpdated.
        naturalResources.setChecked(mViewModel.showNaturalResources);
        buildingsInVillage.setChecked(mViewModel.showInVillage);
        buildingsOther.setChecked(mViewModel.showOutsideVillage);
        // Each toggle applies at once: it writes its flag, then notifies, so observers read the
        // new value.
        naturalResources.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mViewModel.showNaturalResources = isChecked;
            mViewModel.setShowUpdated();
        });
        buildingsInVillage.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mViewModel.showInVillage = isChecked;
            mViewModel.setShowUpdated();
        });
        buildingsOther.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mViewModel.showOutsideVillage = isChecked;
            mViewModel.setShowUpdated();
        });
        // Nothing needs saving on close, because every change has already been written to the view
        // model.
        view.findViewById(R.id.visibleFilterClose).setOnClickListener(view2 -> dismiss());
        return view;
    }

}
