/*
 * Binds MenuItem entries to rows of R.layout.menu_item for the menu editor dialog, showing each
 * entry's title, subtitle and icon. The adapter keeps the list it was given, not a copy, so
 * reordering done on that list by its owner is what this adapter draws. Each row's click listener
 * looks up the entry at its current position and calls its onClick with the stored activity.
 */
package eu.obdalia.primitivevillage.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;

import java.util.ArrayList;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {

    private ArrayList<? extends MenuItem> mData;
    LayoutInflater mInflater;
    FragmentActivity activity;

    // data is passed into the constructor
    public MenuItemAdapter(FragmentActivity context, ArrayList<? extends MenuItem> data) {
        this.activity = context;
        this.mInflater = LayoutInflater.from(context);
        // Only the reference is kept, so callers that change the list must notify the adapter
        // themselves.
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuItem item = mData.get(position);

        holder.title.setText(item.getTitle(mInflater.getContext()));
        holder.subtitle.setText(item.getSubtitle(mInflater.getContext()));

        // Both branches set the background and the icon visibility because rows are recycled.
        // Without the else branch, a heading's grey background or hidden icon would carry over to
        // a normal entry.
        if(item.isMenuHeading()) {
            holder.itemView.setBackgroundColor(0x33777777);
            holder.img.setVisibility(View.GONE);
        }
        else {
            holder.itemView.setBackgroundColor(0x00FFFFFF);
            holder.img.setImageResource(item.getImage());
            holder.img.setVisibility(View.VISIBLE);
        }
    }

    // total number of items
    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return mData==null? 0 : mData.size();
    }


    // convenience method for getting data from the clicked position
    MenuItem getItem(int pos) {
        // Returns null for any position outside the list. This covers -1, which getAdapterPosition
        // returns for a row that currently has no position.
        try {
            return mData.get(pos);
        } catch(IndexOutOfBoundsException e) {
            return null;
        }
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subtitle;
        ImageView editImg;
        ImageView img;


        ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.menuItemTitle);
            subtitle = itemView.findViewById(R.id.menuItemSubtitle);
            editImg = itemView.findViewById(R.id.menuItemEdit);
            img = itemView.findViewById(R.id.menuItemImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the holder is bound,
                    // so the click still reaches the right entry after drags have reordered the
                    // list.
                    MenuItem item = getItem(getAdapterPosition());
                    if (item != null)
                        item.onClick(activity);
                }
            });
        }
    }
}
