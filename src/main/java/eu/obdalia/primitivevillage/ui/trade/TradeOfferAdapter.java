/*
 * Turns each trade offer into a list row. A row shows the cost and the offered resource, the
 * village's stock of both, the time and any ship the trade needs, and a grey highlight if the
 * world lists the offer as pending. All of this is read from the live World on each bind, so a row
 * only changes when it is rebound. The accept button is enabled only when there is an idle worker,
 * enough of the cost resource in the village, and an idle ship if one is required. Tapping a row
 * toggles its extra-info group, and tapping accept forwards the offer to the registered listener.
 */
package eu.obdalia.primitivevillage.ui.trade;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.TradeOffer;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;

public class TradeOfferAdapter extends RecyclerView.Adapter<TradeOfferAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so changes the owner makes show up after a notify
     * call.
     */
    private ArrayList<? extends TradeOffer> mData;
    LayoutInflater mInflater;
    FragmentActivity activity;
    private TradeOfferClickListener mClickListener;

    // data is passed into the constructor
    public TradeOfferAdapter(FragmentActivity activity, ArrayList<? extends TradeOffer> data) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public TradeOfferAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.trade_item, parent, false);
        return new TradeOfferAdapter.ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(TradeOfferAdapter.ViewHolder holder, int position) {
        TradeOffer offer = mData.get(position);
        World world = Db.getInstance().getWorld();

        Resource cost = offer.getCost();
        Resource offerResource = offer.getOffer();

        holder.costTitle.setText(cost.getTitleWithIntegerAmount(mInflater.getContext()));
        holder.costImg.setImageResource(cost.getImage());
        holder.offerTitle.setText(offerResource.getTitleWithIntegerAmount(mInflater.getContext()));
        holder.offerImg.setImageResource(offerResource.getImage());

        ArrayList<TradeOffer> pendingTrades = world.getPendingTrades();


        holder.subtitle.setText(offer.getInfo());
        // Pending status is decided by the list's contains check on the world's pending trades.
        if (pendingTrades != null && pendingTrades.contains(offer)) {
            holder.acceptedInfo.setText(offer.getAcceptedInfo(mInflater.getContext()));
            holder.acceptedInfo.setVisibility(View.VISIBLE);
            // 0x33777777 is a mostly transparent grey and 0x00FFFFFF is fully transparent. Both
            // branches set a colour because holders are recycled, and a pending row's grey would
            // otherwise carry over to another offer.
            holder.itemView.setBackgroundColor(0x33777777);
        } else {
            holder.acceptedInfo.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(0x00FFFFFF);
        }

        // The info line shows an icon and the village amount for the cost type, then for the offer
        // type.
        SpannableStringBuilder info = new SpannableStringBuilder(activity.getString(R.string.tradeAvail)).append(" ");
        // Casting to int drops the fraction, so 9.7 in the inventory shows as 9.
        int costResInVillage = (int) world.getVillageInventoryResourceAmount(offer.getCost().getType());
        int reqResInVillage = (int) world.getVillageInventoryResourceAmount(offer.getOffer().getType());
        ImageUtil.addImage(mInflater.getContext(), info, Resource.getImage(offer.getCost().getType()), 16);
        info.append(String.format("%d", costResInVillage)).append(", ");
        ImageUtil.addImage(mInflater.getContext(), info, Resource.getImage(offer.getOffer().getType()), 16);
        info.append(String.format("%d", reqResInVillage));
        holder.villageInfo.setText(info);

        if (offer.getRequireShip()) {
            holder.tradeInfo.setText(activity.getString(R.string.tradeUseShipAndVillager,
                    Building.getSizeName(mInflater.getContext(), offer.getRequireShipSize()),
                    Util.formatTime(mInflater.getContext(), offer.getTimeToAccept(), false)));
        } else {
            holder.tradeInfo.setText(activity.getString(R.string.tradeUseVillager,
                    Util.formatTime(mInflater.getContext(), offer.getTimeToAccept(), false)));
        }


        // Only the village inventory is counted here. With a cost of 10 and 9.5 in the village,
        // hasResource is false.
        boolean hasResource = world.getVillageInventoryResourceAmount(cost.getType()) >= cost.getAmount();
        boolean hasIdleWorker = world.hasIdleWorkers();
        // Short-circuit evaluation skips the ship lookup when the offer needs no ship.
        boolean hasIdleShip = (!offer.getRequireShip()) || (world.getIdleTradeShip(mInflater.getContext(), offer.getRequireShipSize()) != null);
        holder.acceptButton.setEnabled(hasIdleWorker && hasResource && hasIdleShip);

        // Only one warning is shown, checked in this order: ship, then resources, then worker. The
        // empty text in the last branch clears a warning left on a recycled holder.
        if (!hasIdleShip) {
            holder.tradeWarning.setText(R.string.tradeNoIdleShip);
        }
        else if (!hasResource) {
            holder.tradeWarning.setText(R.string.generalMissingResources);
        } else if (!hasIdleWorker) {
            holder.tradeWarning.setText(R.string.generalNoIdleWorker);
        } else {
            holder.tradeWarning.setText("");
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    TradeOffer getItem(int id) {
        TradeOffer offer;
        try {
            offer = mData.get(id);
        } catch (IndexOutOfBoundsException e) {
            offer = null;
        }
        return offer;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView costTitle;
        ImageView costImg;
        TextView offerTitle;
        ImageView offerImg;
        TextView subtitle;
        View moreInfoGroup;
        TextView acceptedInfo;
        TextView villageInfo;
        TextView tradeInfo;
        TextView tradeWarning;
        Button acceptButton;

        ViewHolder(View itemView) {
            super(itemView);
            costTitle = itemView.findViewById(R.id.tradeItemCostTitle);
            costImg = itemView.findViewById(R.id.tradeItemCostImage);
            offerTitle = itemView.findViewById(R.id.tradeItemOfferTitle);
            offerImg = itemView.findViewById(R.id.tradeItemOfferImage);
            subtitle = itemView.findViewById(R.id.tradeItemSubtitle);
            moreInfoGroup = itemView.findViewById(R.id.tradeItemMoreInfoGroup);
            acceptedInfo = itemView.findViewById(R.id.tradeItemAcceptedInfo);
            villageInfo = itemView.findViewById(R.id.tradeItemVillageInfo);
            tradeInfo = itemView.findViewById(R.id.tradeItemTradeInfo);
            tradeWarning = itemView.findViewById(R.id.tradeItemTradeWarning);
            acceptButton = itemView.findViewById(R.id.tradeItemAccept);
            // A row tap flips the group between VISIBLE and GONE. Any other visibility, such as
            // INVISIBLE, becomes VISIBLE.
            itemView.setOnClickListener(v ->         {
                moreInfoGroup.setVisibility((moreInfoGroup.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            });
            // The listener is read at click time, so one set after the holder was created is still
            // used. The position is taken at click time as well.
            acceptButton.setOnClickListener(v -> {
                if (mClickListener != null) {
                    mClickListener.onTradeOfferAcceptClick(v, getItem(getAdapterPosition()));
                }
            });
        }
    }

    // allows clicks events to be caught
    public void setClickListener(TradeOfferClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the listener implements this method to respond to accept clicks
    public interface TradeOfferClickListener {
        /**
         * The offer can be null when the clicked row's position is no longer valid.
         */
        void onTradeOfferAcceptClick(View view, TradeOffer offer);
    }

}
