/*
 * Shows a list of Hint objects as rows, each with an image, a title and a description resolved
 * through the inflater's context. Rows are inflated from one item layout and reused by the
 * RecyclerView. Every bind resets the description to hidden, and tapping a row toggles it, so each
 * hint reads as a collapsible entry.
 */
package eu.obdalia.primitivevillage.ui.hints;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Hint;

import java.util.ArrayList;

public class HintsAdapter extends RecyclerView.Adapter<HintsAdapter.ViewHolder> {

    // Inflater
    LayoutInflater mInflater;
    FragmentActivity activity;

    // Data
    private ArrayList<? extends Hint> mData;

    /**
     * The list is kept by reference, not copied, so changes its owner makes to it show up after a
     * notify call.
     */
    public HintsAdapter(FragmentActivity activity, ArrayList<? extends Hint> data) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
    }

    @Override
    public HintsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.hint_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HintsAdapter.ViewHolder holder, int position) {

        Hint object = mData.get(position);

        holder.img.setImageResource(object.getImage());
        holder.title.setText(object.getTitle(mInflater.getContext()));
        holder.desc.setText(object.getDescription(mInflater.getContext()));
        // A recycled row starts collapsed
        holder.desc.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data exists.
        if (mData == null) {
            return 0;
        } else {
            return mData.size();
        }
    }

    /**
     * Returns null instead of throwing for an index outside 0 to size-1.
     */
    Hint getItem(int id) {
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView desc;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.hintItemTitle);
            desc = itemView.findViewById(R.id.hintItemDesc);
            img = itemView.findViewById(R.id.hintItemImage);

            // The listener only flips the description's visibility on this holder's views and
            // leaves the data alone, so the next bind of this holder collapses the row again.
            itemView.setOnClickListener(v -> {
                desc.setVisibility(desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        }
    }

}
