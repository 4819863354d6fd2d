package eu.obdalia.primitivevillage.ui.buildings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Building;

import java.util.ArrayList;

/** Adapter for the buildings list. */
public class BuildingAdapter extends RecyclerView.Adapter<BuildingAdapter.ViewHolder> {

    /**
     * Stored as given, not copied, so a caller that reorders this list must call
     * notifyDataSetChanged.
     */
    private ArrayList<? extends Building> mData;
    LayoutInflater mInflater;
    FragmentActivity activity;

    // data is passed into the constructor
    public BuildingAdapter(FragmentActivity activity, ArrayList<? extends Building> data) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.building_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Building bld = mData.get(position);
        holder.title.setText(bld.getTitle(mInflater.getContext()));
        // Worker counts appear only for buildings that take workers, for example "3/5".
        if (bld.getMaxWorkers() > 0) {
            holder.workers.setText(String.format("%d/%d", bld.getWorkers(), bld.getMaxWorkers()));
        } else {
            // Cleared explicitly because a recycled holder still shows the previous row's text.
            holder.workers.setText("");
        }
        holder.subtitle.setText(bld.getProductionText(mInflater.getContext()));
        holder.img.setImageResource(bld.getBuildingTypeImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list gives an empty list view rather than an exception.
        return mData == null? 0 : mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, workers, subtitle;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.buildingItemTitle);
            workers = itemView.findViewById(R.id.buildingItemWorkers);
            subtitle = itemView.findViewById(R.id.buildingItemSubtitle);
            img = itemView.findViewById(R.id.buildingItemImage);
            // The listener field is read at click time, so setClickListener may be called after
            // rows exist.
            itemView.setOnClickListener(v -> {
                if (mClickListener != null) {
                    mClickListener.onBuildingItemClick(v, getItem(getAdapterPosition()));
                }
            });
        }
    }

    // convenience method for getting data at click position
    Building getItem(int id) {
        try {
            return mData.get(id);
        } catch(IndexOutOfBoundsException e) {
            return null;
        }
    }

    // allows clicks events to be caught
    private BuildingClickListener mClickListener;

    public void setClickListener(BuildingClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface BuildingClickListener {
        void onBuildingItemClick(View view, Building bld);
    }
}
