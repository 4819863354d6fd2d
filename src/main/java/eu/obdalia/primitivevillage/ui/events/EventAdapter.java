package eu.obdalia.primitivevillage.ui.events;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Event;

import java.util.ArrayList;

/**
 * Adapter over a caller-owned event list, using the shared menu_item row layout. Each row shows
 * title, subtitle and image.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {
    private ArrayList<? extends Event> mData;
    LayoutInflater mInflater;
    private EventClickListener mClickListener;
    FragmentActivity activity;

    // data is passed into the constructor
    public EventAdapter(FragmentActivity activity, ArrayList<? extends Event> data) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event message = mData.get(position);
        // The title needs a Context, so the inflater's context is passed in.
        holder.title.setText(message.getTitle(mInflater.getContext()));
        holder.subtitle.setText(message.getSubtitle());
        // getImage supplies a drawable resource id.
        holder.img.setImageResource(message.getImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        if (mData == null) return 0;
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder  {
        ImageView img, editImg;
        TextView title, subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            subtitle = itemView.findViewById(R.id.menuItemSubtitle);
            editImg = itemView.findViewById(R.id.menuItemEdit);
            img = itemView.findViewById(R.id.menuItemImage);
            // Without a listener, clicks are ignored. Otherwise the listener gets the event at the
            // row's current adapter position.
            itemView.setOnClickListener(view -> {if (mClickListener != null) mClickListener.onMenuItemClick(view, getItem(getAdapterPosition()));});
        }
    }

    // convenience method for getting data at click position
    Event getItem(int id) {
        // A position outside the list yields null, so listeners must accept a null event.
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(EventClickListener itemClickListener) {
        // Only one listener is kept; passing null turns clicks off.
        this.mClickListener = itemClickListener;
    }

    public interface EventClickListener {
        void onMenuItemClick(View view, Event event);
    }
}
