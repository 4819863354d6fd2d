/*
 * Lets the user pick which other worlds are compared in the statistics chart. On open it requests
 * a fresh world list through PVNetwork when the stored list is stale. It shows the worlds in an
 * OtherWorldAdapter ordered by their selection value, and re-sorts and redraws the list each time
 * the update timestamp changes. Checkbox changes from the adapter are written back to Db as
 * additions to or removals from the selected compare worlds.
 */
package eu.obdalia.primitivevillage.ui.stat;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.OtherWorld;
import eu.obdalia.primitivevillage.network.OtherWorldsListAction;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;
import java.util.Collections;

public class StatSourceFragment extends PVDialog implements OtherWorldAdapter.OtherWorldItemClickListener {

    public static StatSourceFragment newInstance() {
        return new StatSourceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stat_source_fragment, container, false);
        // The update time is compared with System.currentTimeMillis() in milliseconds. The fetch
        // goes through PVNetwork, and the observer below re-sorts and redraws the list when
        // getOtherWorldsUpdated emits.
        Long ud = Db.getInstance().getOtherWorldsUpdated().getValue();
        // refresh the list if it is missing or older than five minutes
        if (ud == null || ud < System.currentTimeMillis() - 300000L) {
            PVNetwork.getInstance(getContext()).addAction(new OtherWorldsListAction());
        }
        RecyclerView recyclerView = view.findViewById(R.id.statSrcList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        SparseIntArray statusArray = Db.getInstance()
                .getSelectedCompareWorlds(getContext()).getValue();
        ArrayList<OtherWorld> worlds = Db.getInstance().getOtherWorlds();
        // Sorts ascending by selection value, using Integer.MAX_VALUE for worlds absent from the
        // map. Worlds stored as 0, which show checked, therefore come before unselected ones.
        Collections.sort(worlds, (one, other) -> Integer.compare(
                statusArray.get(one.getId(), Integer.MAX_VALUE),
                statusArray.get(other.getId(), Integer.MAX_VALUE))
        );
        OtherWorldAdapter adapter = new OtherWorldAdapter(getActivity(), worlds);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
        Db.getInstance().getOtherWorldsUpdated().observe(getViewLifecycleOwner(), (val) -> {
            // The comparator uses the selection map read when the view was created, so the order
            // reflects selections made before this dialog opened.
            Collections.sort(Db.getInstance().getOtherWorlds(),
                    (one, other) -> Integer.compare(
                    statusArray.get(one.getId(), Integer.MAX_VALUE),
                    statusArray.get(other.getId(), Integer.MAX_VALUE))
            );
            adapter.notifyDataSetChanged();
        });
        view.findViewById(R.id.statSrcClose).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onOtherWorldItemClick(View view, OtherWorld item) {
    }

    @Override
    public void onOtherWorldCheckedChanged(CompoundButton view, OtherWorld item, boolean status) {
        // A null item comes from a row without a valid adapter position and is ignored.
        if (item == null) return;
        Db db = Db.getInstance();
        if (status) {
            db.addSelectedCompareWorld(getContext(), item.getId());
        } else {
            db.removeSelectedCompareWorld(getContext(), item.getId());
        }
    }
}
