/*
 * Shows the trade offers as a dialog list and carries out an accepted offer against the current
 * world. The offer list comes from an activity-scoped TradeViewModel and is handed to a
 * TradeOfferAdapter, which reports accept taps back here. Whenever the world's pending-trades
 * LiveData emits, every row is rebound so highlights and button states follow the new state.
 * Accepting checks for an idle ship if one is needed, takes the cost from inventory, and then
 * records an event and a pending trade and occupies the ship's tile.
 */
package eu.obdalia.primitivevillage.ui.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.TradeOffer;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;

public class TradeFragment extends PVDialog implements TradeOfferAdapter.TradeOfferClickListener {
    private TradeViewModel mViewModel;

    public static TradeFragment newInstance() {
        return new TradeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoping to the activity returns the same view model instance each time the dialog is
        // recreated within that activity, so the offer list is not rebuilt per dialog.
        mViewModel = new ViewModelProvider(requireActivity()).get(TradeViewModel.class);
        View view = inflater.inflate(R.layout.trade_fragment, container, false);

        view.findViewById(R.id.tradeHelp).setOnClickListener(v -> openHelp(HelpFragment.TRADE));
        view.findViewById(R.id.tradeClose).setOnClickListener(v -> dismiss());

        // set up the RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.tradeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        TradeOfferAdapter adapter = new TradeOfferAdapter(getActivity(), mViewModel.getList());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The emitted value is ignored and the whole list is redrawn. The observer is bound to the
        // view lifecycle, so it stops when the view is destroyed.
        Db.getInstance().getWorld().getPendingTradesUpdated().observe(getViewLifecycleOwner(),
                (value) -> adapter.notifyDataSetChanged());

        return view;
    }


    @Override
    public void onTradeOfferAcceptClick(View view, TradeOffer offer) {
        // The adapter passes null when the holder's position is out of range, for example -1 after
        // the row was removed.
        if (offer == null) return;
        World world = Db.getInstance().getWorld();

        Building tradeShip = null;
        // The ship check runs before anything is removed, so a missing ship leaves the inventory
        // untouched.
        if (offer.getRequireShip()) {
            tradeShip = world.getIdleTradeShip(getContext(), offer.getRequireShipSize());
            if (tradeShip == null) {
                MessageQueue.addMessage(new Message(getString(R.string.tradeNoIdleShip),
                        -1));
                return;
            }
        }
        // Nothing is recorded unless the cost was actually removed; on failure only a message is
        // queued.
        if (world.removeFromUserOrVillageInventory(offer.getCost())) {
            Event ev = new Event(Event.TRADE_ACCEPT_START).setTradeOffer(offer);
            world.addEvent(ev);
            offer.addAccept();
            world.addPendingTrade(offer);

            // The ship's tile stays busy for the offer's accept time, and its cached image is
            // dropped so it is drawn again.
            if (tradeShip != null) {
                tradeShip.getTile().setOccupiedForMS(offer.getTimeToAccept());
                tradeShip.clearImageCache();
            }
        } else {
            MessageQueue.addMessage(new Message(getString(R.string.generalMissingResources),
                    -1));
        }
    }
}
