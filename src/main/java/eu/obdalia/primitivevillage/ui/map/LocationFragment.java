/*
 * Dialog that explains the map's location state. It shows or hides the center info, the permission
 * request and the go-to-location views, depending on whether fine location permission is held and
 * a user position is known. onAttach registers a permission launcher only when permission is
 * missing, and the permission button uses it. onResume recomputes the visibilities through update,
 * so a permission change made while the dialog was away is picked up. The go-to button hands the
 * user position to the activity-scoped MapViewModel and closes the dialog.
 */
package eu.obdalia.primitivevillage.ui.map;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.primitivevillage.PVLocationSingleton;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class LocationFragment extends PVDialog {

    TextView centerInfoView;
    TextView permInfoView;
    TextView permInfoRelView;
    Button permButton;
    TextView noLocationFoundView;
    ImageView userMarkerImage;
    TextView gotoInfoView;
    Button gotoButton;

    MapViewModel mapViewModel;

    ActivityResultLauncher<String> requestPermissionLauncher;

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_fragment, container, false);

        // Get views
        centerInfoView = view.findViewById(R.id.locationCenter);
        permInfoView = view.findViewById(R.id.locationPermInfo);
        permInfoRelView = view.findViewById(R.id.locationPermInfoRelative);
        permButton = view.findViewById(R.id.locationPermButton);
        noLocationFoundView = view.findViewById(R.id.locationNoLocation);
        userMarkerImage = view.findViewById(R.id.locationUserMarkerImage);
        gotoInfoView = view.findViewById(R.id.locationGotoLocationInfo);
        gotoButton = view.findViewById(R.id.locationGotoLocationButton);

        // Callback on permission button
        View button = view.findViewById(R.id.locationPermButton);
        // The launcher is null when permission was already held at attach time, so the click then
        // only dismisses. Either way the dialog closes at once, and the grant result is only
        // logged by the callback set up in onAttach.
        button.setOnClickListener(view1 -> {
            if(requestPermissionLauncher != null)
                requestPermissionLauncher.launch( Manifest.permission.ACCESS_FINE_LOCATION);
            dismiss();
        });

        // Callback on goto-location button
        button = view.findViewById(R.id.locationGotoLocationButton);
        button.setOnClickListener(view1 -> {
            // 1) Set LatLng
            // 2) Close fragment
            MapViewModel mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
            LatLng latLng = PVLocationSingleton.getInstance().getUserLatLng();
            mapViewModel.setScrollToPos(latLng);
            dismiss();
        });

        // Close this view
        button = view.findViewById(R.id.locationClose);
        button.setOnClickListener(view1 -> {
            dismiss();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Reads both the permission and the current user LatLng on each call rather than caching them.
     * Without permission, only the permission texts and button show. With permission but no
     * position, the center info and the no-location text show. With both, the go-to views replace
     * the no-location text.
     */
    void update() {
        final boolean hasPerm = PVLocationSingleton.getInstance().hasLocationPermissions(getContext());

        // Set visibility
        boolean hideWhenPerm = hasPerm;
        boolean hideWhenNoPerm = !hasPerm;

        centerInfoView.setVisibility(hideWhenNoPerm ? View.GONE : View.VISIBLE);
        userMarkerImage.setVisibility(hideWhenNoPerm ? View.GONE : View.VISIBLE);

        permInfoView.setVisibility(hideWhenPerm ? View.GONE : View.VISIBLE);
        permInfoRelView.setVisibility(hideWhenPerm ? View.GONE : View.VISIBLE);
        permButton.setVisibility(hideWhenPerm ? View.GONE : View.VISIBLE);

        // Do we have a user LatLng?
        boolean hasLatLng = hasPerm && (PVLocationSingleton.getInstance().getUserLatLng() != null);

        // hasLatLng already implies hasPerm, so this is true only for a granted permission with no
        // known position.
        noLocationFoundView.setVisibility(hasPerm && !hasLatLng ? View.VISIBLE : View.GONE);

        gotoInfoView.setVisibility(hasLatLng ? View.VISIBLE : View.GONE);
        gotoButton.setVisibility(hasLatLng ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        final boolean hasPerm = PVLocationSingleton.getInstance().hasLocationPermissions(getContext());

        if(!hasPerm) {
            // registerForActivityResult must be called before the fragment is created, which is
            // why registration happens here in onAttach and not in the click handler.
            requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.d("LOCATION", "Perm was granted");
                } else {
                    Log.d("LOCATION", "Perm was denied");
                }
            });
        }
    }
}
