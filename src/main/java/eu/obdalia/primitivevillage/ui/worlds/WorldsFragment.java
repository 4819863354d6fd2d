/*
 * Dialog for picking, starting or deleting a saved world. It takes the world list from an
 * activity-scoped WorldsViewModel, shows it through WorldsAdapter, and refreshes the adapter each
 * time the view model signals a reload. Choosing a world or starting a new one first saves the
 * current world's notifications, then changes the world in Db, marks Db updated and closes the
 * dialog. A long press offers deletion through a snackbar, and a successful delete reloads the
 * list from disk.
 */
package eu.obdalia.primitivevillage.ui.worlds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.io.DiskIO;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.Constants;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;
import java.util.List;

public class WorldsFragment extends PVDialog implements WorldsAdapter.WorldClickListener {

    private WorldsViewModel mViewModel;
    View root;

    public static WorldsFragment newInstance() {
        return new WorldsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Scoped to the activity, so the list, and the load started in the view model's
        // constructor, outlive this dialog and are shared when it is reopened.
        mViewModel = new ViewModelProvider(requireActivity()).get(WorldsViewModel.class);
        root = inflater.inflate(R.layout.worlds_fragment, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.worldsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter receives the view model's own list instance; tryLoad refills that instance
        // in place, so the notify below is enough to show new data.
        ArrayList<World> data = mViewModel.getList();
        WorldsAdapter adapter = new WorldsAdapter(getActivity(), data);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        root.findViewById(R.id.worldsNew).setOnClickListener(view -> {
            // The notifications are saved while the current world still holds its old state,
            // before genWorld regenerates it.
            Db.getInstance().getWorld().saveNotifications(getContext());
            Db.getInstance().getWorld().genWorld(getActivity());
            Db.getInstance().setUpdated();
            dismiss();
        });

        // The timestamp value is unused; any emission triggers a full refresh of the rows.
        mViewModel.getListUpdated().observe(getViewLifecycleOwner(), aLong -> adapter.notifyDataSetChanged());

        root.findViewById(R.id.worldsClose).setOnClickListener(view -> {
            dismiss();
        });

        return root;
    }

    @Override
    public void onWorldItemClick(View view, World item)
    {
        // A null item comes from a stale adapter position and is ignored.
        if (item == null) return;
        Db.getInstance().getWorld().saveNotifications(getContext());
        // The chosen list entry is brought up to the present before its state is applied to the
        // current world; the entry itself is changed by this call.
        item.updateToNow(false);
        Db.getInstance().getWorld().apply(item);
        Db.getInstance().setUpdated();
        dismiss();
    }

    @Override
    public boolean onWorldItemLongClick(View view, World item) {
        if (item == null) return false;
        // Returning true consumes the long press; the snackbar action removes the save file
        // asynchronously, queues a message for either outcome, and reloads the list only on
        // success.
        Snackbar.make(root, String.format(getString(R.string.worldsTrashConfirm), item.getName()), Snackbar.LENGTH_SHORT)
                .setAction(R.string.worldsTrashDo, view1 -> {
                    DiskIO.asyncRemoveFileFromDisk(getContext(), Constants.SAVEGAME_FOLDER, item.getFileName(),
                    item, new DiskIO.IODiskResult<World>() {
                                @Override
                                public void onIODiskSuccess(List<World> list) {
                                    MessageQueue.addMessage(new Message(getString(R.string.worldsRemoved), -1));
                                    mViewModel.tryLoad();
                                }

                                @Override
                                public void onIODiskFail(World value, Exception e) {
                                    MessageQueue.addMessage(new Message(getString(R.string.worldsFailedRemoving), -1));
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            });
                }).show();
        return true;
    }
}
