/*
 * Dialog that lists gameplay hints from an activity-scoped HintsViewModel in a vertical list with
 * dividers, and closes on its close button.
 */
package eu.obdalia.primitivevillage.ui.hints;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class HintsFragment extends PVDialog {

    private HintsViewModel mViewModel;

    public static HintsFragment newInstance() {
        return new HintsFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Scoped to the activity, so every fragment of the same activity gets this same view model
        // and its single hint list.
        mViewModel = new ViewModelProvider(requireActivity()).get(HintsViewModel.class);

        View v = inflater.inflate(R.layout.hints_fragment, container, false);

        // Setup hints list
        RecyclerView list = v.findViewById(R.id.hintsList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // getList rebuilds the hints from the world state at this moment. The list shown is not
        // rebuilt while the dialog stays open.
        list.setAdapter(new HintsAdapter(getActivity(), mViewModel.getList()));
        list.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Setup fragment close
        v.findViewById(R.id.hintsClose).setOnClickListener(view -> dismiss());

        return v;

    }

}
