/*
 * Lists the building specializations offered for one building as rows of the shared menu_item
 * layout in a RecyclerView. Each row shows the specialization's title, its effects worked out for
 * the given building, an optional blocking warning and an image. Taps are handled in the row
 * holder. If the tapped specialization has a blocking warning, that text is posted to MessageQueue
 * and the listener is not called. Otherwise the registered listener receives the specialization.
 * With no listener set, taps do nothing, not even the warning message.
 */
package eu.obdalia.primitivevillage.ui.tile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;
import eu.obdalia.primitivevillage.data.BuildingSpecialization;

import java.util.ArrayList;

public class BuildingSpecAdapter extends RecyclerView.Adapter<BuildingSpecAdapter.ViewHolder> {
    /**
     * The list passed to the constructor is kept as given and read again on every bind and count.
     */
    private ArrayList<? extends BuildingSpecialization> mData;
    LayoutInflater mInflater;

    FragmentActivity activity;
    /**
     * Passed to getEffectsInfo so that each row's effects text is computed for this particular
     * building.
     */
    Building building;

    private BuildingSpecializationClickListener mClickListener;

    // data is passed into the constructor
    public BuildingSpecAdapter(FragmentActivity act, Building b, ArrayList<? extends BuildingSpecialization> data) {
        this.activity = act;
        this.mInflater = LayoutInflater.from(act);
        this.mData = data;
        this.building = b;
    }

    // inflates the row layout from xml when needed
    @Override
    public BuildingSpecAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final BuildingSpecAdapter.ViewHolder holder, int position) {
        BuildingSpecialization currentItem = mData.get(position);
        holder.title.setText(currentItem.getTitle(mInflater.getContext()));
        holder.subtitle.setText(currentItem.getEffectsInfo(mInflater.getContext(), building));
        // Visibility is set in both branches because holders are recycled, so a row that once
        // showed a warning would otherwise keep showing it for an unblocked item.
        CharSequence blocking = currentItem.getBlockingWarning();
        if (blocking != null) {
            holder.warning.setText(blocking);
            holder.warning.setVisibility(View.VISIBLE);
        } else {
            holder.warning.setVisibility(View.GONE);
        }
        holder.img.setImageResource(currentItem.getImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        TextView warning;
        ImageView editImg;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            subtitle = itemView.findViewById(R.id.menuItemSubtitle);
            warning = itemView.findViewById(R.id.menuItemWarning);
            editImg = itemView.findViewById(R.id.menuItemEdit);
            img = itemView.findViewById(R.id.menuItemImage);
            itemView.setOnClickListener(view -> {
                if (mClickListener != null) {
                    // The position is read at tap time rather than bind time, so the item matches
                    // where the row currently sits in the list.
                    BuildingSpecialization bs = getItem(getAdapterPosition());
                    if (bs.getBlockingWarning() != null) {
                        // A blocked specialization becomes a queued message instead of a
                        // selection, so it never reaches the listener through this adapter.
                        Message msg = new Message(bs.getBlockingWarning(), -1);
                        MessageQueue.addMessage(msg);
                    } else {
                        mClickListener.onBuildingSpecializationClick(view, bs);
                    }
                }
            });
        }
    }

    // convenience method for getting data at click position
    BuildingSpecialization getItem(int id) {
        // An out-of-range id, such as -1 or one equal to the list size, makes ArrayList throw, and
        // that exception is turned into null.
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(BuildingSpecializationClickListener itemClickListener) {
        // Only one listener is held: a later call replaces the earlier one, and passing null turns
        // click handling off.
        this.mClickListener = itemClickListener;
    }

    // the listener implements this method to respond to click events
    public interface BuildingSpecializationClickListener {
        void onBuildingSpecializationClick(View view, BuildingSpecialization bs);
    }
}
