/*
 * Dialog offering actions at the user's position, chosen by how far the game has progressed. It
 * can found the world with a name at the user position, set the world center there, or open the
 * seen hex tile under the user. Buyers of a feature can also choose a village tile as center area.
 * All actions read the user position from PVLocationSingleton and act on the shared Db world.
 * Views that do not suit the current world state are hidden once, in onCreateView.
 */
package eu.obdalia.primitivevillage.ui.map;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.HexTile;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.hints.HintsFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileFragment;
import eu.obdalia.primitivevillage.ui.tile.HexTileViewModel;

public class UserMarkerFragment extends PVDialog {

    Button setCenterAreaButton;
    TextView setCenterAreaText;
    /**
     * Set in onCreateView from the billing check; updateOnUserLocation does nothing while it is
     * false.
     */
    boolean hasBoughtCenter = false;

    private MapViewModel mViewModel;

    public static UserMarkerFragment newInstance() {
        return new UserMarkerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the shared MapViewModel
        mViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);

        // Inflate this view
        View view = inflater.inflate(R.layout.user_marker_fragment, container, false);

        // Open an area
        TextView openAreaInfo = view.findViewById(R.id.userLocationOpenAreaInfo);
        Button openAreaBtn = view.findViewById(R.id.userLocationOpenArea);

        // Set center
        TextView setCenterInfo = view.findViewById(R.id.userLocationCenterInfo);
        Button setCenterBtn = view.findViewById(R.id.userLocationCenterButton);

        // Set center area
        setCenterAreaText = view.findViewById(R.id.userLocationSetCenterAreaInfo);
        setCenterAreaButton = view.findViewById(R.id.userLocationSetCenterAreaButton);

        // Core area
        TextView coreAreaInfo = view.findViewById(R.id.userLocationFoundInfo);
        View coreEdit = view.findViewById(R.id.userLocationFoundNameLayout);
        EditText coreText = view.findViewById(R.id.userLocationFoundName);
        Button coreBtn = view.findViewById(R.id.userLocationFoundButton);

        // Determine visibility of the views
        final World world = Db.getInstance().getWorld();
        // There are three states. An unnamed world keeps only the found views. A named world
        // without a center keeps the set-center views. A world with a center keeps the open-area
        // and set-center views. The center-area views are handled separately by the purchase check
        // further down.
        if(world.getName() == null) {
            // We have not yet named the world
            openAreaInfo.setVisibility(View.GONE);
            openAreaBtn.setVisibility(View.GONE);

            setCenterInfo.setVisibility(View.GONE);
            setCenterBtn.setVisibility(View.GONE);
        } else if(world.getCenter().getValue() == null) {
            // We have not yet set the center
            openAreaInfo.setVisibility(View.GONE);
            openAreaBtn.setVisibility(View.GONE);

            coreAreaInfo.setVisibility(View.GONE);
            coreEdit.setVisibility(View.GONE);
            coreText.setVisibility(View.GONE);
            coreBtn.setVisibility(View.GONE);
        } else {
            // No core area
            coreAreaInfo.setVisibility(View.GONE);
            coreEdit.setVisibility(View.GONE);
            coreText.setVisibility(View.GONE);
            coreBtn.setVisibility(View.GONE);
        }

        // When user writes name..
        coreText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the found button only when the name has non-whitespace content, so a
                // name made only of spaces cannot be submitted from a typed change.
                String val = coreText.getText().toString().trim();
                coreBtn.setEnabled(val.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When user presses the found button, the world is generated with the given name and center
        coreBtn.setOnClickListener(view1 -> {
            // Set the name!
            world.genWorld(getContext());
            world.setName(coreText.getText().toString().trim());
            world.setCenter(getContext(), PVLocationSingleton.getInstance().getUserLatLng());
            // Db.setUpdated comes after generation, naming and centering, so a single update
            // notice covers the finished world.
            dismiss();

            // Notify that the world is updated
            Db.getInstance().setUpdated();

            // Show hints
            FragmentManager parentFragmentManager = getParentFragmentManager();
            // The tag lookup keeps a second HintsFragment from being shown while one is already
            // present.
            Fragment frag = parentFragmentManager.findFragmentByTag(HintsFragment.class.getName());
            if(frag == null) {
                HintsFragment hints = HintsFragment.newInstance();
                hints.show(parentFragmentManager, HintsFragment.class.getName());
            }
        });


        // Callback on Open Area
        openAreaBtn.setOnClickListener(view1 -> {
            // Without a known user position the click does nothing, and the dialog stays open.
            LatLng pos = PVLocationSingleton.getInstance().getUserLatLng();
            if(pos == null)
                return;

            // Get the seen tile at the user position
            World w = Db.getInstance().getWorld();
            HexTile ht = w.getSeenTile(pos);

            // Close this fragment
            dismiss();

            // The dialog has already been dismissed, even when no seen tile lies under the user;
            // in that case nothing else opens.
            if(ht != null) {
                // The hex coord is set on the activity-scoped HexTileViewModel before the tile
                // dialog is shown.
                HexTileViewModel viewModel = new ViewModelProvider(requireActivity()).get(HexTileViewModel.class);
                viewModel.setHexCoord(ht.getHexCoord());

                // Display the tile
                FragmentManager parentFragmentManager = getParentFragmentManager();
                Fragment frag = parentFragmentManager.findFragmentByTag(HexTileFragment.class.getName());
                if(frag == null) {
                    HexTileFragment hexTileFragment = HexTileFragment.newInstance();
                    hexTileFragment.show(parentFragmentManager, HexTileFragment.class.getName());
                }
            }
        });

        setCenterBtn.setOnClickListener(view1 -> {
            Db.getInstance().getWorld().setCenter(getContext(), PVLocationSingleton.getInstance().getUserLatLng());
            dismiss();
        });

        setCenterAreaButton.setOnClickListener(view1 -> {
            HexTile ht = Db.getInstance().getWorld().getSeenTile(PVLocationSingleton.getInstance().getUserLatLng());
            // The center area is set only when the user stands on a seen tile that belongs to the
            // village; otherwise the click is silent. On success the dialog stays open and
            // confirms through the MessageQueue.
            if(ht != null && ht.isVillage()) {
                Db.getInstance().getWorld().setCenterArea(ht.getHexCoord());
                MessageQueue.addMessage(new Message(getString(R.string.mapVillageCenterIsSet), -1));
            }
        });

        view.findViewById(R.id.userLocationClose).setOnClickListener(view12 -> {
            dismiss();
        });

        // Check purchases and show the center area views
        hasBoughtCenter = Db.getInstance().getBilling(getContext()).hasBought("feat_center1");

        // Without the purchase, the center-area views keep their layout visibility and no location
        // observer is registered. With it, the observer is tied to the view lifecycle, so it stops
        // when the view is destroyed, and each location update re-evaluates the button.
        if(hasBoughtCenter) {
            setCenterAreaText.setVisibility(View.VISIBLE);
            setCenterAreaButton.setVisibility(View.VISIBLE);
            PVLocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), location -> {
                updateOnUserLocation();
            });
        }

        return view;
    }

    /**
     * Enables the center-area button only while the user's position falls on a seen village tile,
     * which matches the check in its click handler.
     */
    void updateOnUserLocation() {
        if(hasBoughtCenter) {
            LatLng pos = PVLocationSingleton.getInstance().getUserLatLng();
            HexTile ht = Db.getInstance().getWorld().getSeenTile(pos);
            setCenterAreaButton.setEnabled(ht != null && ht.isVillage());
        }
    }
}
