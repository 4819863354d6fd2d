/*
 * RecyclerView adapter that lists other worlds with a title, subtitle and checkbox. Each row is
 * bound from the list passed in and from the selected-compare-worlds map held by Db. Row clicks
 * and checkbox changes are forwarded to one listener set via setClickListener, with the item
 * looked up by the holder's current adapter position; StatSourceFragment is such a listener and
 * updates the selection in Db. The list is held by reference, so the owner can reorder it and call
 * notifyDataSetChanged.
 */
package eu.obdalia.primitivevillage.ui.stat;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.OtherWorld;

import java.util.ArrayList;

public class OtherWorldAdapter extends RecyclerView.Adapter<OtherWorldAdapter.ViewHolder> {

    static int negColor, posColor;

    private ArrayList<? extends OtherWorld> mData;
    LayoutInflater mInflater;
    FragmentActivity activity;
    SparseArray<Double> expectedChanges;

    // data is passed into the constructor
    public OtherWorldAdapter(FragmentActivity a, ArrayList<? extends OtherWorld> data) {
        this.activity = a;
        this.mInflater = LayoutInflater.from(a);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public OtherWorldAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.otherworld_item, parent, false);
        return new ViewHolder(view);
    }

    public void setExpectedChanges(SparseArray<Double> changes) {
        expectedChanges = changes;
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The selection map is read fresh on each bind, so rows reflect its latest value. A world
        // is shown checked only when its stored value is exactly 0; an absent id (default
        // Integer.MAX_VALUE) or a map that has not loaded yet leaves it unchecked.
        OtherWorld o = mData.get(position);
        SparseIntArray statusArray = Db.getInstance()
                .getSelectedCompareWorlds(mInflater.getContext()).getValue();
        holder.subtitle.setText(o.getSubtitle(mInflater.getContext()));
        holder.title.setText(o.getTitle(mInflater.getContext()));
        holder.checkBox.setChecked(statusArray != null &&
                statusArray.get(o.getId(), Integer.MAX_VALUE) == 0);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        if (mData == null) return 0;
        return mData.size();
    }

    OtherWorld getItem(int position) {
        // Returns null instead of throwing for positions outside the list, e.g. when
        // getAdapterPosition() yields RecyclerView.NO_POSITION (-1) for a holder that is no longer
        // bound. Listeners must therefore accept a null item.
        try {
            return mData.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.otherWorldTitle);
            subtitle = itemView.findViewById(R.id.otherWorldSubtitle);
            checkBox = itemView.findViewById(R.id.otherWorldCheckbox);
            // The listener is read at click time, so setting it after holders exist still takes
            // effect. With no listener set, clicks are ignored.
            itemView.setOnClickListener((v) -> {
                if (mItemClickListener != null) mItemClickListener.onOtherWorldItemClick(v,
                        getItem(getAdapterPosition()));
            });
            checkBox.setOnCheckedChangeListener((v, isChecked) -> {
                if (mItemClickListener != null) mItemClickListener.onOtherWorldCheckedChanged(v,
                        getItem(getAdapterPosition()), isChecked);
            });
        }

    }

    // allows clicks events to be caught
    private OtherWorldItemClickListener mItemClickListener;
    public void setClickListener(OtherWorldItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    // the host implements this to respond to click events
    public interface OtherWorldItemClickListener {
        void onOtherWorldItemClick(View view, OtherWorld item);
        void onOtherWorldCheckedChanged(CompoundButton view, OtherWorld item, boolean status);
    }
}
