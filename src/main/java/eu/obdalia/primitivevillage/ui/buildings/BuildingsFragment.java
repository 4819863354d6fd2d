/*
 * Shows the world's cached buildings in a list dialog, ordered by a spinner whose resource entries
 * grow with the world's tech level. The chosen resource type is saved under the
 * "ui"/"buildings_sort" user preference, where 0 means default order, and is restored on the next
 * open. The spinner listener updates selectedSortOnResource and selectedComparator, sorts the list
 * in place and tells the adapter to rebind. The database's update notifications also rebind the
 * list. Tapping a row points the activity-scoped HexTileViewModel at that building's tile and
 * opens a HexTileFragment as a child dialog.
 */
package eu.obdalia.primitivevillage.ui.buildings;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.SSBAdapter;
import eu.obdalia.primitivevillage.ui.SSBItem;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BuildingsFragment extends PVDialog implements BuildingAdapter.BuildingClickListener {

    private BuildingsViewModel mViewModel;

    public static BuildingsFragment newInstance() {
        return new BuildingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to the activity, so any fragment of that activity that asks for
        // it gets this same instance.
        mViewModel = new ViewModelProvider(requireActivity()).get(BuildingsViewModel.class);
        View root = inflater.inflate(R.layout.buildings_fragment, container, false);
        Spinner selectSort = root.findViewById(R.id.buildingsSort);
        RecyclerView rv = root.findViewById(R.id.buildingsList);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // This same list object is handed to the adapter and later sorted in place, so a new order
        // shows up after notifyDataSetChanged.
        ArrayList buildings =
            Db.getInstance().getWorld().getBuildingsCache();
        BuildingAdapter listAdapter = new BuildingAdapter(getActivity(), buildings);
        // Add items to selectSort
        int techLevel = Db.getInstance().getWorld().getTechLevel();
        ArrayList<SSBItem> sortItems = new ArrayList<>();
        // A null resource marks the default-order entry; it sits at index 0, which the restore
        // lookup falls back to.
        sortItems.add(new SortOn(null));
        sortItems.add(new SortOn(new Resource(Resource.FOOD, 0.0)));
        sortItems.add(new SortOn(new Resource(Resource.WOOD, 0.0)));
        sortItems.add(new SortOn(new Resource(Resource.STONE_INV, 0.0)));
        sortItems.add(new SortOn(new Resource(Resource.FEATHER, 0.0)));
        // Entries unlock at tech-level thresholds. For example, tech level 4 gives the default
        // entry, the four base resources, rope, flax, reed and the three iron entries: 11 items in
        // all.
        if (techLevel > 1) {
            sortItems.add(new SortOn(new Resource(Resource.ROPE, 0.0)));
        }
        if (techLevel > 1) {
            sortItems.add(new SortOn(new Resource(Resource.FLAX, 0.0)));
        }
        if (techLevel > 1) {
            sortItems.add(new SortOn(new Resource(Resource.REED, 0.0)));
        }
        if (techLevel > 3) {
            sortItems.add(new SortOn(new Resource(Resource.IRON_ORE, 0.0)));
        }
        if (techLevel > 3) {
            sortItems.add(new SortOn(new Resource(Resource.IRON, 0.0)));
        }
        if (techLevel > 3) {
            sortItems.add(new SortOn(new Resource(Resource.IRON_TOOLS, 0.0)));
        }
        if (techLevel > 4) {
            sortItems.add(new SortOn(new Resource(Resource.DOMESTIC_ANIMAL, 0.0)));
        }
        if (techLevel > 5) {
            sortItems.add(new SortOn(new Resource(Resource.CLOTH, 0.0)));
        }
        if (techLevel > 6) {
            sortItems.add(new SortOn(new Resource(Resource.BARREL, 0.0)));
        }
        if (techLevel > 8) {
            sortItems.add(new SortOn(new Resource(Resource.INCENSE_HERBS, 0.0)));
        }
        if (techLevel > 10) {
            sortItems.add(new SortOn(new Resource(Resource.SAND, 0.0)));
        }
        if (techLevel > 10) {
            sortItems.add(new SortOn(new Resource(Resource.GLASS, 0.0)));
        }
        SSBAdapter adapter = new SSBAdapter(getContext(),
            android.R.layout.simple_spinner_item, sortItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectSort.setAdapter(adapter);
        // Default sort
        int sortRes = Preferences.getIntUserPreference(getContext(),
            "ui", "buildings_sort", 0);
        // The stored value is a resource type, or 0 for default order; it picks the comparator
        // before the spinner reports anything.
        selectedSortOnResource = sortRes;
        if (sortRes > 0) selectedComparator = prodSortComparator;
        else selectedComparator = defaultSortComparator;
        // This finds the spinner position of the stored resource. If the preference is 0 or that
        // resource is not offered at the current tech level, the index stays 0, the default entry.
        int sortResIndex = 0;
        if (sortRes > 0) {
            for (int i = 0; i < sortItems.size(); i++) {
                // Every item in sortItems is a SortOn, so this cast holds.
                Resource res = ((SortOn) sortItems.get(i)).res;
                if (res == null) continue;
                if (res.getType() == sortRes) {
                    sortResIndex = i;
                    break;
                }
            }
        }
        // Sort listener
        selectSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The shared field is set before sorting because prodSortComparator reads
                // selectedSortOnResource on each comparison.
                SortOn sortOn = (SortOn) sortItems.get(i);
                if (sortOn.res != null) {
                    selectedSortOnResource = sortOn.res.getType();
                    selectedComparator = prodSortComparator;
                } else {
                    selectedSortOnResource = 0;
                    selectedComparator = defaultSortComparator;
                }
                // Saving here lets the next opening of the dialog restore the same sort.
                Preferences.setIntUserPreference(getContext(), "ui",
                    "buildings_sort", selectedSortOnResource);
                // This reorders the list the adapter holds, so all rows must be rebound
                // afterwards.
                Collections.sort(buildings, selectedComparator);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // The listener is registered first, so the selection event for this position runs the sort
        // and saves the preference.
        selectSort.setSelection(sortResIndex);
        // Row taps come back to onBuildingItemClick below.
        listAdapter.setClickListener(this);
        rv.setAdapter(listAdapter);
        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Notifications
        Db.getInstance().getUpdated().observe(getViewLifecycleOwner(), (changedID) -> {
            // Refresh list adapter in case something has happened
            listAdapter.notifyDataSetChanged();
        });
        // Add click listeners
        View helpButton = root.findViewById(R.id.buildingsHelp);
        helpButton.setOnClickListener((View v) -> { openHelp(HelpFragment.BUILDINGS); });
        View closeButton = root.findViewById(R.id.buildingsClose);
        // Closing only dismisses the dialog; the sort has already been saved by the listener.
        closeButton.setOnClickListener((View v) -> { dismiss(); });
        return root;
    }

    // Compares building in default order
    Comparator<Building> defaultSortComparator = (a,b) -> {
        // The arguments are swapped, so village buildings (true) come before others. Next come
        // type and specialization, both ascending, then total production per worker and size, both
        // descending. For example, two village buildings of equal type and specialization
        // producing 3.0 and 1.5 per worker are ordered 3.0 first.
        int i = Boolean.compare( b.getTile().isVillage(), a.getTile().isVillage());
        if (i != 0) return i;
        i = Integer.compare(a.getType(), b.getType());
        if (i != 0) return i;
        i = Integer.compare(a.getSpecialization(), b.getSpecialization());
        if (i != 0) return i;
        i = Double.compare(b.getTotalProductionPerWorker(), a.getTotalProductionPerWorker());
        if (i != 0) return i;
        return Integer.compare(b.getSize(), a.getSize());
    };

    /**
     * 0 means no resource is selected. Changing this field changes how prodSortComparator orders
     * buildings, so it must be set before sorting.
     */
    int selectedSortOnResource = 0;

    // Compares buildings in production resource order
    Comparator<Building> prodSortComparator = (a,b) -> {
        // Most productive for the selected resource first
        int i = Double.compare(
            b.getProductionPerWorker(selectedSortOnResource),
            a.getProductionPerWorker(selectedSortOnResource));
        // Buildings with equal production of the selected resource, such as two at 2.0 per worker,
        // fall back to the full default order so ties stay deterministic.
        if (i != 0) return i;
        return defaultSortComparator.compare(a,b);
    };

    /**
     * This starting value is replaced in onCreateView from the stored preference.
     */
    Comparator<Building> selectedComparator = defaultSortComparator;

    /** Shows building. */
    @Override
    public void onBuildingItemClick(View view, Building bld) {
        // The adapter passes null when the clicked position is out of range.
        if (bld == null) return;
        HexTileViewModel tileModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class);
        // The coordinate is set on the activity-scoped model before the tile dialog is shown.
        tileModel.setHexCoord(bld.getTile().getHexCoord());
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup keeps a second tile dialog from stacking when a row is tapped while one
        // is already open; in that case only the coordinate changes.
        if (fm.findFragmentByTag(HexTileFragment.class.getName()) == null) {
            // Not displayed
            HexTileFragment dialog = HexTileFragment.newInstance();
            dialog.show(fm, HexTileFragment.class.getName());
        }
    }

    /** Sort on resource. */
    static class SortOn implements SSBItem {

        /**
         * A null value stands for the default-order entry.
         */
        Resource res;

        @Override
        public SpannableStringBuilder toSSB(Context context) {
            SpannableStringBuilder lsb = new SpannableStringBuilder();
            if (res == null) {
                lsb.append(context.getString(R.string.buildingsSortDefault));
            } else {
                // The resource icon is placed at size 16 before the name, so each entry reads as
                // an icon followed by a label.
                ImageUtil.addImage(context, lsb, res.getImage(), 16);
                lsb.append(res.getName(context));
            }
            return lsb;
        }

        public SortOn(Resource res) {
            this.res = res;
        }
    }

}
