package eu.obdalia.primitivevillage.ui.tile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.BuildingType;

import java.util.ArrayList;

/**
 * Shows building types as rows in the shared menu_item layout. Unlike the specialization list,
 * there is no warning view, and every click goes to the listener when one is set.
 */
public class BuildingTypeAdapter extends RecyclerView.Adapter<BuildingTypeAdapter.ViewHolder> {
    private ArrayList<? extends BuildingType> mData;
    LayoutInflater mInflater;

    FragmentActivity activity;

    private BuildingTypeClickListener mClickListener;

    // data is passed into the constructor
    public BuildingTypeAdapter(FragmentActivity act, ArrayList<? extends BuildingType> data) {
        this.activity = act;
        this.mInflater = LayoutInflater.from(act);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public BuildingTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final BuildingTypeAdapter.ViewHolder holder, int position) {
        BuildingType currentItem = mData.get(position);
        holder.title.setText(currentItem.getTitle(mInflater.getContext()));
        holder.subtitle.setText(currentItem.getInfo(mInflater.getContext()));
        // Every row shows the image for argument 0, whatever the type.
        holder.img.setImageResource(currentItem.getImage(0));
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
        ImageView editImg;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            subtitle = itemView.findViewById(R.id.menuItemSubtitle);
            editImg = itemView.findViewById(R.id.menuItemEdit);
            img = itemView.findViewById(R.id.menuItemImage);
            // The listener is attached once per holder, so the item is looked up by the holder's
            // position at click time rather than captured at bind time.
            itemView.setOnClickListener(view -> {
                if (mClickListener != null) {
                    mClickListener.onBuildingTypeClick(view, getItem(getAdapterPosition()));
                }
            });
        }
    }

    // convenience method for getting data at click position
    BuildingType getItem(int id) {
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(BuildingTypeClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the listener implements this method to respond to click events
    public interface BuildingTypeClickListener {
        void onBuildingTypeClick(View view, BuildingType bt);
    }
}
