/*
 * A dialog for choosing what to build on the selected tile. It lists the tile's possible building
 * types, given the current world, through BuildingTypeAdapter and acts as that adapter's click
 * listener. A choice creates a Building and links it with the tile in both directions, then adds
 * it to the world's buildingsCache. It then flags Db updated and records a BUILDING_START event
 * naming the tile and the building. If the tile already holds a building, the choice only closes
 * the dialog and flags Db.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.BuildingType;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;

public class SelectBuildingTypeFragment  extends PVDialog implements BuildingTypeAdapter.BuildingTypeClickListener {

    private HexTileViewModel mViewModel;

    public static SelectBuildingTypeFragment newInstance() {
        return new SelectBuildingTypeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class);
        View v = inflater.inflate(R.layout.fragment_select_building_type, container, false);
        v.findViewById(R.id.buildingTypeCancel).setOnClickListener(view -> dismiss());

        //recyclerView logic
        RecyclerView recyclerView = v.findViewById(R.id.buildingTypeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The possible types are evaluated once against the current world when the view is
        // created.
        ArrayList<BuildingType> bts = mViewModel.getSelectedHexTile().getPossibleBuildingTypes(Db.getInstance().getWorld());
        BuildingTypeAdapter adapter = new BuildingTypeAdapter(this.getActivity(), bts);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));

        return v;
    }

    @Override
    public void onBuildingTypeClick(View view, BuildingType bt) {
        // A null type comes from a tap whose position did not resolve to an item; nothing changes
        // and the dialog stays open.
        if (bt == null) return;
        HexTile ht = mViewModel.getSelectedHexTile();
        // Through this path a tile gets at most one building: an existing building is left in
        // place and no event is recorded.
        if (ht.getBuilding() != null) {
            dismiss();
            Db.getInstance().setUpdated();
            return;
        }

        // The building and the tile point at each other, through setTile on the building and
        // setBuilding on the tile.
        Building building = new Building(bt);
        building.setTile(ht);
        mViewModel.getSelectedHexTile().setBuilding(building);
        // The world's buildingsCache is appended here, next to the tile assignment, so both record
        // the new building.
        Db.getInstance().getWorld().buildingsCache.add(building);
        Db.getInstance().setUpdated();
        // setTile and setBuilding are chained, so each returns the event, which then carries both
        // the tile and the new building.
        Db.getInstance().getWorld().addEvent(new Event(Event.BUILDING_START).setTile(mViewModel.getSelectedHexTile()).setBuilding(building));
        dismiss();
    }
}
