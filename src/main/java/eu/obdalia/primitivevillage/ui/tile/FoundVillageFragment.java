/*
 * A dialog for naming and founding a village on the hex tile that is currently selected in the
 * activity-scoped view model. If the world already has a name, the text, name field and found
 * button are hidden. Typing a name enables the found button only when the trimmed text is
 * non-empty. Pressing it names the world, marks the tile as the village, centres the world on it,
 * clears the resource caches of the tile and its neighbours, recomputes village size and
 * distances, records an event and marks the database updated. It then opens the hints dialog
 * unless one is already showing.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.hints.HintsFragment;

public class FoundVillageFragment extends PVDialog {

    private HexTileViewModel mViewModel;

    /**
     * Creates Dialog window
     * @return The created Dialog
     */
    public static FoundVillageFragment newInstance() {
        return new FoundVillageFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the scope is the activity, the selected tile read on click is whatever the
        // activity set before this dialog opened.
        mViewModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class); // Shared with the activity
        View view = inflater.inflate(R.layout.found_village_fragment, container, false);

        TextView info = view.findViewById(R.id.foundVillageInfo);
        View nameLayout = view.findViewById(R.id.foundVillageNameLayout);
        EditText villageName = view.findViewById(R.id.foundVillageName);
        Button foundVillage = view.findViewById(R.id.foundVillageButton);

        final World world = Db.getInstance().getWorld();
        // With a name already set, the founding controls are hidden, so the founding steps cannot
        // run again from this dialog.
        if (world.getName() != null) {
            info.setVisibility(View.GONE);
            nameLayout.setVisibility(View.GONE);
            villageName.setVisibility(View.GONE);
            foundVillage.setVisibility(View.GONE);
        }

        villageName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps whitespace-only input from enabling founding; for example, "  "
                // trims to length 0, so the button is disabled.
                foundVillage.setEnabled(villageName.getText().toString().trim().length() > 0);
            }
        });

        foundVillage.setOnClickListener(v -> {
            final Context context = getContext();
            world.setName(villageName.getText().toString().trim());

            HexTile tile = mViewModel.getSelectedHexTile();
            tile.setVillage(true);
            world.setCenterArea(tile.getHexCoord());

            // Entries in the nearby list can be null and are skipped. All caches are cleared
            // before the village size and distance are recomputed.
            for (HexTile nearby : tile.getThisAndNearbyTiles()) if (nearby != null) nearby.resetResourceCache();
            tile.resetResourceCache();
            world.updateVillageSize();
            world.calcVillageDistance();
            world.setCenter(context, PVLocationSingleton.getInstance().getUserLatLng());
            world.addEvent(new Event(18));
            this.dismiss();
            Db.getInstance().setUpdated();

            // Show hints
            FragmentManager fm = getParentFragmentManager();
            // The tag lookup keeps repeated founding clicks from stacking a second hints dialog.
            if (fm.findFragmentByTag(HintsFragment.class.getName()) == null) {
                HintsFragment.newInstance().show(fm, HintsFragment.class.getName());
            }
        });

        view.findViewById(R.id.foundVillageClose).setOnClickListener(v -> this.dismiss());

        return view;
    }

}
