/*
 * A dialog for choosing a specialization for the building on the selected tile. It reuses the
 * building-type layout with its own title and fills the list through BuildingSpecAdapter with the
 * building's possible specializations. It registers itself as that adapter's click listener. The
 * tile comes from the activity-scoped HexTileViewModel, both when the list is built and again when
 * a choice arrives. A choice is stored as the building's wanted specialization, the dialog closes
 * and Db is flagged updated.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.BuildingSpecialization;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;

public class SelectBuildingSpecFragment extends PVDialog implements BuildingSpecAdapter.BuildingSpecializationClickListener {

    private HexTileViewModel mViewModel;

    public static SelectBuildingSpecFragment newInstance() {
        return new SelectBuildingSpecFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping the view model to the activity gives this dialog the same instance, and so the
        // same selected coordinate, as the activity's other fragments.
        mViewModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class);
        View v = inflater.inflate(R.layout.fragment_select_building_type, container, false);
        ((TextView)v.findViewById(R.id.buildingTypeTitle)).setText(getString(R.string.areaBuildingSelectSpec));
        v.findViewById(R.id.buildingTypeCancel).setOnClickListener(view -> dismiss());

        //recyclerView logic
        RecyclerView recyclerView = v.findViewById(R.id.buildingTypeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        Building building = mViewModel.getSelectedHexTile().getBuilding();
        // The choices are computed once, when the view is created, and are not refreshed while the
        // dialog stays open.
        ArrayList<BuildingSpecialization> bts = building.getPossibleSpecializations(this.getContext());
        BuildingSpecAdapter adapter = new BuildingSpecAdapter(this.getActivity(), building, bts);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));

        return v;
    }

    /**
     * Adapter selection callback.
     * @param view View belonging to item, not used.
     * @param bs Selected specialization
     */
    @Override
    public void onBuildingSpecializationClick(View view, BuildingSpecialization bs) {
        // The tile is looked up again at click time rather than reused from view creation.
        Building building = mViewModel.getSelectedHexTile().getBuilding();
        // With no building or no specialization, nothing changes and the dialog stays open.
        if (building == null || bs == null)
            return;

        building.setWantedSpecialization(bs);
        dismiss();
        // Db is flagged only after the wanted specialization has been stored on the building.
        Db.getInstance().setUpdated();
    }
}
