/*
 * RecyclerView adapter that shows one row per World in the list passed to the constructor.
 * onBindViewHolder fills the title, subtitle and image, and treats a world with a null name as
 * broken. Clicks and long clicks on a row pass the World at the row's current position to a single
 * WorldClickListener. The list is kept by reference, so its owner refills it and calls
 * notifyDataSetChanged to refresh.
 */
package eu.obdalia.primitivevillage.ui.worlds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;
import java.util.Date;

public class WorldsAdapter extends RecyclerView.Adapter<WorldsAdapter.ViewHolder>
{
    boolean inventoryDisplay = false;

    /**
     * Shared with the caller, not copied; getItemCount treats null as an empty list.
     */
    private ArrayList<? extends World> mData;
    LayoutInflater mInflater;
    private WorldClickListener mClickListener;

    // data is passed into the constructor
    public WorldsAdapter(FragmentActivity activity, ArrayList<? extends World> data) {
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
        this.activity = activity;
    }

    public void isInventoryDisplay(boolean isInvDisplay)
    {
        this.inventoryDisplay = isInvDisplay;
    }

    /**
     * Used to resolve the string resources during binding.
     */
    FragmentActivity activity;

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.world_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        World item = mData.get(position);

        String str = item.getName();
        // A null name shows the broken-game title, an empty subtitle and the placeholder image; in
        // both branches a file name containing "backup" adds the backup suffix.
        if (str == null)
        {
            // Broken
            holder.title.setText(activity.getString(R.string.worldsBrokenGame) + (item.getFileName().contains("backup") ? activity.getString(R.string.worldsGameBackup) : ""));
            holder.subtitle.setText("");
            holder.img.setImageResource(R.drawable.unknown);
        }
        else {
            holder.title.setText(item.getName() + (item.getFileName().contains("backup") ? activity.getString(R.string.worldsGameBackup) : ""));
            // The subtitle combines size, population and last update, with the timestamp turned
            // into a Date from milliseconds.
            holder.subtitle.setText(activity.getString(R.string.worldsGameInfo, item.getVillageSize(), item.getVillagePopulation(), new Date(item.getLastUpdate())));
            holder.img.setImageResource(R.mipmap.ic_launcher);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (mData == null)
            return 0;

        return mData.size();
    }

    World getItem(int pos)
    {
        // Returns null only when the position is outside the list. Other exceptions reach the
        // caller.
        try
        {
            return mData.get(pos);
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        Button button;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.worldItemTitle);
            subtitle = itemView.findViewById(R.id.worldItemSubtitle);
            img = itemView.findViewById(R.id.worldItemImage);

            // The position is looked up at click time rather than bind time, so recycled holders
            // report their current row; NO_POSITION (-1) falls into getItem's catch and yields
            // null, which the listener must handle.
            itemView.setOnClickListener(view -> {
                if (mClickListener != null)
                    mClickListener.onWorldItemClick(view, WorldsAdapter.this.getItem(this.getAdapterPosition()));
            });

            itemView.setOnLongClickListener(view -> {
                if (mClickListener != null)
                    return mClickListener.onWorldItemLongClick(view, WorldsAdapter.this.getItem(this.getAdapterPosition()));

                // Without a listener the long click is not consumed.
                return false;
            });
        }
    }

    // allows clicks events to be caught
    public void setClickListener(WorldClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the listener to respond to click events
    public interface WorldClickListener {
        void onWorldItemClick(View view, World item);
        boolean onWorldItemLongClick(View view, World item);
    }
}
