/*
 * Builds a debug dialog whose buttons change the shared world held by Db directly. They add fixed
 * amounts of village resources, add a villager, grow the allowed size, or run the world forward to
 * now. One button shifts the last-updated time back an hour through the activity-scoped view
 * model. Another serializes the world to JSON and rebuilds it twice, and a close button dismisses
 * the dialog.
 */
package eu.obdalia.primitivevillage.ui.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugFragment extends PVDialog {

    private DebugViewModel mViewModel;

    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view model is scoped to the activity rather than this fragment, so closing and
        // reopening the dialog reuses the same instance.
        mViewModel = new ViewModelProvider(requireActivity()).get(DebugViewModel.class);
        final View view = inflater.inflate(R.layout.debug_fragment, container, false);

        view.findViewById(R.id.debugBackLastUpdated1H).setOnClickListener(v -> mViewModel.back1Hour());
        // Iron tools and crops are granted one unit per tap. Rope, skin, food, silver, cloth,
        // stone and wood below are granted ten.
        view.findViewById(R.id.debugGetIronTools).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.IRON_TOOLS, 1.0));
        view.findViewById(R.id.debugGetCrop).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.CROP, 1.0));
        view.findViewById(R.id.debugChecksum).setOnClickListener(v -> testChecksum());
        view.findViewById(R.id.debugUpdateToNow).setOnClickListener(v -> Db.getInstance().getWorld().updateToNow(true));
        view.findViewById(R.id.debugGetRope).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.ROPE, 10.0));
        view.findViewById(R.id.debugGetSkin).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.SKIN, 10.0));
        view.findViewById(R.id.debugGetFood).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.FOOD, 10.0));
        view.findViewById(R.id.debugGetSilver).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.SILVER, 10.0));
        view.findViewById(R.id.debugGetCloth).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.CLOTH, 10.0));
        view.findViewById(R.id.debugGetStone).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.STONE_INV, 10.0));
        view.findViewById(R.id.debugGetWood).setOnClickListener(v -> Db.getInstance().getWorld().addToVillageInventory(Resource.WOOD, 10.0));
        view.findViewById(R.id.debugGetVillager).setOnClickListener(v -> Db.getInstance().getWorld().addVillagers(1));
        view.findViewById(R.id.debugIncreaseAllowedSize).setOnClickListener(v -> Db.getInstance().getWorld().increaseSize());

        view.findViewById(R.id.debugClose).setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Round-trips the current world: to JSON, into a new World, back to JSON, into another World.
     * Nothing is compared or kept here, so the only effects are whatever toJSON and the World
     * constructor do themselves.
     */
    void testChecksum() {
        try {
            JSONObject object = Db.getInstance().getWorld().toJSON();
            World newWorld = new World(getContext(), object);
            object = newWorld.toJSON();
            newWorld = new World(getContext(), object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
