package eu.obdalia.primitivevillage.ui.popinc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.help.HelpViewModel;
import eu.obdalia.primitivevillage.ui.map.MapFragment;

public class PopIncFragment extends PVDialog {

    private PopIncViewModel mViewModel;

    public static PopIncFragment newInstance() {
        return new PopIncFragment();
    }

    MaterialAutoCompleteTextView newVillagersView;
    ArrayAdapter<Integer> newVillagersAdapter;
    Button okButton;
    /**
     * -1 means nothing is selected yet. The OK button ignores clicks until update() sets a value
     * of 0 or more.
     */
    int selected = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the scope of the ViewModel to the associated Activity so
        // all fragments and viewmodel instances runs in the same context.
        mViewModel = new ViewModelProvider(requireActivity()).get(PopIncViewModel.class);

        View view = inflater.inflate(R.layout.pop_inc_fragment, container, false);

        newVillagersView = view.findViewById(R.id.popIncNewVillagers);
        okButton = view.findViewById(R.id.popIncOk);

        mViewModel.getMaxInc().observe(getViewLifecycleOwner(),
                number -> update(number));

        okButton.setOnClickListener(v -> {
            if (selected<0)
                return; // Do nothing
            // Get the singleton World object
            World world = Db.getInstance().getWorld();
            // Choosing 0 adds no villagers. It only records event 1 with the unchanged population.
            if (selected==0) {
                // Record zero increase
                world.addEvent(new Event(Event.POPULATION_AMOUNT).setVillagePopulation(
                        world.getVillagePopulation()));
                dismiss();
            }
            else {
                // Increase population
                world.addVillagers(selected);
                // Dismiss now since we might show the help fragment
                dismiss();
                // Check if this popinc is enough for a new size
                if (world.isPopEnoughForSizeIncrease()) {
                    world.increaseSize();
                    // Keeps growing while the population still qualifies, so one large increase
                    // can pass several size steps at once.
                    while (world.isPopEnoughForSizeIncrease()) {
                        world.increaseSize();
                    }
                    // Clear the map view tiles since the size has changed
                    Fragment parent = getParentFragment();
                    if (parent instanceof MapFragment)
                        ((MapFragment)parent).clearTileCache();
                    // Show help episode 7
                    FragmentManager fragmentManager = getParentFragmentManager();
                    // The episode is set on the activity-scoped HelpViewModel before the help
                    // dialog is shown, so the dialog can read it from there.
                    new ViewModelProvider(requireActivity()).get(HelpViewModel.class).setEpisode(HelpFragment.EXPAND_VILLAGE);
                    HelpFragment.newInstance().show(fragmentManager, HelpFragment.class.getName());
                }
                // Mark as updated since the size might have changed
                Db.getInstance().setUpdated();
            }
        });

        return view;
    }

    /**
     * Builds choices from max down to 0 and preselects max. For example, max 3 gives [3, 2, 1, 0]
     * with 3 selected.
     */
    void update(int max) {
        // List the possible numbers in descending order
        Integer[] items = new Integer[max+1];
        for (int i=0; i<=max; i++)
            items[i] = max-i;

        newVillagersAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, items);
        newVillagersView.setAdapter(newVillagersAdapter);
        // Show max (the highest value)
        newVillagersView.setText(Integer.toString(max), false);
        // Keep track of the selected value
        selected = max;
        okButton.setEnabled(true);

        // The value comes from the adapter rather than the position, because the list is in
        // descending order. With max 3, position 1 means 2 villagers.
        newVillagersView.setOnItemClickListener((parent, view1, position, id) -> {
            selected = newVillagersAdapter.getItem(position);
        });
    }
}
