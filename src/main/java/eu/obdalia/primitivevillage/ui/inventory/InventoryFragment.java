/*
 * Dialog showing two resource lists, one for what the user carries and one for what the village
 * stores, each with a total line. Both lists come from the world in Db, and the village list also
 * receives the expected per-resource changes. A click on either list stores the choice in an
 * activity-scoped ResourceViewModel and opens a ResourceFragment. LiveData observers on both
 * inventories refresh the totals and rows, and update() resizes the lists by their row counts
 * whenever an inventory or the user location changes.
 */
package eu.obdalia.primitivevillage.ui.inventory;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.ResourceAdapter;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.resource.ResourceFragment;
import eu.obdalia.primitivevillage.ui.resource.ResourceViewModel;

import java.util.ArrayList;

public class InventoryFragment extends PVDialog {

    private View root;

    TextView userInvTitle;
    TextView villageInvTitle;

    TextView userInvTotal;
    TextView villageInvTotal;

    RecyclerView listUserView;
    RecyclerView listVillageView;
    /**
     * The village adapter is a field, while the user adapter is a local captured by its lambdas.
     * The observers below reach both again.
     */
    ResourceAdapter listVillageAdapter;

    private InventoryViewModel mViewModel;

    public static InventoryFragment newInstance() {
        return new InventoryFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mViewModel = new ViewModelProvider(requireActivity()).get(InventoryViewModel.class);

        root = inflater.inflate(R.layout.inventory_fragment, container, false);

        // Get references
        userInvTitle = root.findViewById(R.id.invUserTitle);
        villageInvTitle = root.findViewById(R.id.invVillageTitle);
        userInvTotal = root.findViewById(R.id.invUserTotal);
        villageInvTotal = root.findViewById(R.id.invVillageTotal);
        listUserView = root.findViewById(R.id.invUserList);
        listVillageView = root.findViewById(R.id.invVillageList);

        // Set up the RecyclerView
        listUserView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The observer below only calls notifyDataSetChanged and never hands this adapter a new
        // list.
        ArrayList<Resource> userInv = Db.getInstance().getWorld().getInventory();
        ResourceAdapter listUserAdapter = new ResourceAdapter(getActivity(), userInv, ResourceAdapter.ListType.USER_INVENTORY);
        // Clicks on the user inventory pass null as the expected change.
        listUserAdapter.setItemClickListener((view, r) -> onResourceClicked(r, ResourceAdapter.ListType.USER_INVENTORY, null));
        listUserView.setAdapter(listUserAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        listUserView.addItemDecoration(itemDecoration);

        listVillageView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<Resource> villageInv = Db.getInstance().getWorld().getVillageInventory();
        listVillageAdapter = new ResourceAdapter(getActivity(), villageInv, ResourceAdapter.ListType.VILLAGE_INVENTORY);
        // Keys are resource type ids, and each value is the expected change for that type.
        SparseArray<Double> expectedChanges = Db.getInstance().getWorld().getExpectedVillageInventoryChanges();
        // Make sure every resource with an expected change is listed
        for(int i = 0; i < expectedChanges.size(); i++) {
            int type = expectedChanges.keyAt(i);
            boolean found = false;
            for(Resource tmp : villageInv) {
                if(tmp.getType() == type) {
                    found = true;
                    break;
                }
            }
            // A type that has an expected change but no stock gets a zero-amount entry appended to
            // villageInv, so it still gets a row. The check is a linear scan costing list size
            // times number of changes.
            if(!found) {
                villageInv.add(new Resource(type, 0));
            }
        }
        listVillageAdapter.setExpectedChanges(expectedChanges);
        // The lambda looks up the expected change by the clicked resource's type and passes null
        // when that type has none.
        listVillageAdapter.setItemClickListener((view, r) -> onResourceClicked(r, ResourceAdapter.ListType.VILLAGE_INVENTORY, expectedChanges.get(r.getType())));
        listVillageView.setAdapter(listVillageAdapter);
        // The same decoration instance is shared by both lists.
        listVillageView.addItemDecoration(itemDecoration);

        // Help button
        root.findViewById(R.id.invHelp).setOnClickListener(view -> openHelp(HelpFragment.INVENTORY));

        // Listen to changes
        Db.getInstance().getWorld().getInventoryUpdated().observe(getViewLifecycleOwner(), aLong -> {
            // Weight is shown with two decimals and the carry limit as an integer, for example
            // "12.50 / 40" followed by the weight unit string.
            userInvTotal.setText(String.format("%.02f / %d %s", Db.getInstance().getWorld().getInventoryWeight(), Db.getInstance().getWorld().getMaxCarryWeight(), getString(R.string.generalWeightKG)));
            listUserAdapter.notifyDataSetChanged();
            update();
        });

        // Listen to changes
        Db.getInstance().getWorld().getVillageInventoryUpdated().observe(getViewLifecycleOwner(), aLong -> {
            // Storage used is computed from the village inventory by Resource.getInBuildingStorage
            // and shown against the total building storage space, both with two decimals.
            villageInvTotal.setText(String.format("%.02f / %.02f %s",
                    Resource.getInBuildingStorage(Db.getInstance().getWorld().getVillageInventory()),
                    Db.getInstance().getWorld().getTotalInBuildingStorageSpace(), getString(R.string.generalStorageSpaceSymbol)));
            // After the adapter is notified, update() re-weights both lists, because rows that
            // were added or removed change the counts.
            listVillageAdapter.notifyDataSetChanged();
            update();
        });

        // Listen to location changes and update if needed
        PVLocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), location -> update());

        // Initial layout update
        update();

        // Close button
        root.findViewById(R.id.invClose).setOnClickListener(view -> dismiss());

        return root;
    }

    void onResourceClicked(Resource resource, ResourceAdapter.ListType listType, Double expectedChange) {
        // The chosen resource travels through the activity-scoped ResourceViewModel, so the
        // ResourceFragment reads it from that same shared instance.
        ResourceViewModel resModel = new ViewModelProvider(requireActivity()).get(ResourceViewModel.class);
        resModel.setResourceAndList(resource, listType, expectedChange);
        FragmentManager fmanager = getChildFragmentManager();
        // Showing the dialog only when no fragment with this tag is present stops rapid repeated
        // taps from stacking several resource dialogs.
        if(fmanager.findFragmentByTag(ResourceFragment.class.getName()) == null) ResourceFragment.newInstance().show(fmanager, ResourceFragment.class.getName());
    }

    /**
     * Sets each list's layout weight to its row count so the two lists split the parent's space in
     * proportion. For example, 3 user rows and 6 village rows give the village list two thirds.
     * Both adapters must be attached before this runs, since it calls getAdapter() on each list.
     */
    public void update() {

        // Get the LinearLayout.LayoutParams for the RecyclerView
        LinearLayout.LayoutParams layoutParamsUser = (LinearLayout.LayoutParams)listUserView.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsVillage = (LinearLayout.LayoutParams)listVillageView.getLayoutParams();

        // Set the layout weight
        layoutParamsUser.weight = listUserView.getAdapter().getItemCount();
        layoutParamsVillage.weight = listVillageView.getAdapter().getItemCount();

    }

}
