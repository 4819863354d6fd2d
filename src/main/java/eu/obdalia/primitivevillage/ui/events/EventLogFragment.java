/*
 * Shows the world's event log in a reversed list with dividers inside a dialog. The adapter holds
 * the world's own event list and is refreshed each time the world's event-log-updated signal fires
 * while the view exists. Tapping an event that has a tile closes the dialog. It then hands the
 * tile's center to the activity-scoped map view model so the map can scroll there.
 */
package eu.obdalia.primitivevillage.ui.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.map.MapViewModel;

import java.util.ArrayList;

public class EventLogFragment extends PVDialog implements EventAdapter.EventClickListener {

    private EventLogViewModel mViewModel;

    public static EventLogFragment newInstance() {
        return new EventLogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Scoped to the activity, so the same instance is returned across dialog openings.
        mViewModel = new ViewModelProvider(requireActivity()).get(EventLogViewModel.class);
        final View view = inflater.inflate(R.layout.event_log_fragment, container, false);
        view.findViewById(R.id.eventLogClose).setOnClickListener(v -> dismiss());

        RecyclerView recyclerView = view.findViewById(R.id.eventLogList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this list reference, so new events appear only after the observer
        // calls notifyDataSetChanged.
        ArrayList<Event> events = Db.getInstance().getWorld().getEventLog();
        EventAdapter adapter = new EventAdapter(getActivity(), events);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        // Bound to the view lifecycle, so refreshes stop once the dialog's view is destroyed.
        Db.getInstance().getWorld().getEventLogUpdated().observe(getViewLifecycleOwner(), updated -> {
            adapter.notifyDataSetChanged();
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onMenuItemClick(View view, Event event) {
        // A null event or one without a tile does nothing, and the dialog stays open.
        if (event != null && event.hasTile()) {
            this.dismiss();
            // The center is computed for the seen tile at the event's coordinate, relative to the
            // world's current center value. The map view model is activity-scoped, so the request
            // outlives this dismissed dialog.
            new ViewModelProvider(requireActivity()).get(MapViewModel.class).setScrollToPos(Db.getInstance().getWorld().getSeenTile(event.getTileCoord()).getTileCenter(Db.getInstance().getWorld().getCenter().getValue()));
            this.dismiss();
        }
    }
}
