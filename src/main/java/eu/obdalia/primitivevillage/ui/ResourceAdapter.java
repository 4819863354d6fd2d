/*
 * RecyclerView adapter that shows Resource objects in one of three layouts chosen by ListType.
 * Tiles show a name or per-day production, plus a collect button listing the products when the
 * resource can be collected. User inventory shows the amount and weight. Village inventory shows
 * the amount, the storage space used and an expected change taken from a map keyed by resource
 * type. Clicks on a row or its button reach optional listeners with the bound Resource, or null
 * when the row has no position.
 */
package eu.obdalia.primitivevillage.ui;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;
import eu.obdalia.primitivevillage.data.Resource;

import java.util.ArrayList;

/**
 * Adapter class for resources.
 */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ViewHolder> {

    public enum ListType {
        TILE,
        USER_INVENTORY,
        VILLAGE_INVENTORY,
    }

    /**
     * Held by reference, not copied; callers that change the list must notify the adapter
     * themselves.
     */
    private ArrayList<? extends Resource> mData;
    ListType listType;
    /**
     * Keyed by resource type. It is read only for VILLAGE_INVENTORY rows and may stay null.
     */
    SparseArray<Double> expectedChanges;
    /**
     * Static and shared by all adapters. Both colours are resolved once, from the theme of the
     * first binding context, and 0 means not yet resolved.
     */
    static int posColor = 0;
    static int negColor;
    FragmentActivity activity;
    boolean buttonsEnabled = true;
    LayoutInflater mInflater;
    private ResourceItemClickListener mItemClickListener;
    private ResourceButtonClickListener mButtonClickListener;

    // data is passed into the constructor
    public ResourceAdapter(FragmentActivity act, ArrayList<? extends Resource> _data, ListType _mode) {
        activity = act;
        this.mInflater = LayoutInflater.from(act);
        this.mData = _data;
        listType = _mode;
    }

    public void setExpectedChanges(SparseArray<Double> e) {
        expectedChanges = e;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.resource_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the item view
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (posColor == 0) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = mInflater.getContext().getTheme();
            theme.resolveAttribute(R.attr.colorPositive, typedValue, true);
            posColor = typedValue.data;
            theme.resolveAttribute(R.attr.colorNegative, typedValue, true);
            negColor = typedValue.data;
        }

        Resource r = mData.get(position);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (listType == ListType.TILE) {
            if (r.getAmount() == 0)
                ssb.append(r.getName(mInflater.getContext()));
            else
                ssb.append(r.getTitleWithProdAmountPerDay(mInflater.getContext()));
            // The whole tile title is enlarged by a quarter.
            ssb.setSpan(new RelativeSizeSpan(1.25f), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.title.setText(ssb);
        } else {
            // Counts the characters of the integer amount (12 gives 2, and -3 also gives 2) and
            // styles only that many leading characters, assuming the title begins with that
            // number.
            int iLen = Integer.toString(r.getAmountInt()).length();
            ssb.append(r.getTitleWithAmount(mInflater.getContext()));
            ssb.setSpan(new RelativeSizeSpan(1.25f), 0, iLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, iLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.title.setText(ssb);
        }

        // Views hidden in this method are never made visible again except the tile button. This
        // works because an adapter's listType is fixed, so every holder it recycles wants the same
        // layout.
        if (listType == ListType.VILLAGE_INVENTORY) {
            Double amount = (expectedChanges == null) ? null : expectedChanges.get(r.getType());
            // Signed two-decimal form: 1.5 shows +1.50 and -0.25 shows -0.25. A type absent from
            // the map shows blank.
            holder.change.setText(amount == null ? "" : String.format("%+.02f", amount));
            // Written as "not >= 0" so a NaN change also gets the negative colour. Blank or zero
            // keeps the positive one.
            holder.change.setTextColor((amount != null && !(amount >= 0.0)) ? negColor : posColor);
        } else
            holder.change.setVisibility(View.GONE);

        if (listType == ListType.USER_INVENTORY)
            holder.subtitle.setText(String.format("%.02f %s", r.getWeight(), activity.getString(R.string.generalWeightKG)));
        else if (listType == ListType.VILLAGE_INVENTORY) {
            double amt = r.getInBuildingStorageSpace();
            // Zero storage space leaves the subtitle blank rather than showing 0.00.
            holder.subtitle.setText(amt == 0.0 ? "" : String.format("%.02f %s", amt, activity.getString(R.string.generalStorageSpaceSymbol)));
        } else
            holder.subtitle.setVisibility(View.GONE);

        // Show corresponding collected resource to give hint about what this resource is collected into
        if (listType == ListType.TILE) {
            // Returns the products this resource is collected into, or null when it is not
            // collectable, which hides the button.
            Resource toCollect[] = Resource.natureResourceToCollectedForm(r.getType());
            if (toCollect != null) {
                SpannableStringBuilder buttonText = new SpannableStringBuilder(activity.getString(R.string.resourceCollect)).append(" ");
                // Marks where the time starts, so the smaller size applied below covers the time
                // and product list but not the Collect label.
                final int relNamePos = buttonText.length();
                buttonText.append(Util.formatShortTime(mInflater.getContext(), r.getCollectTime(), true))
                        .append("\n");
                for (Resource coll : toCollect) {
                    ImageUtil.addImage(mInflater.getContext(), buttonText, coll.getImage(), 12);
                    buttonText.append(coll.getTitleWithIntegerAmount(mInflater.getContext()));
                    buttonText.append(" ");
                }
                // Decrease size of the amounts
                buttonText.setSpan(new RelativeSizeSpan(0.7f), relNamePos, buttonText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.button.setText(buttonText);
                // The button is shown only if a button listener exists at bind time; setting one
                // later needs a rebind to reveal it.
                holder.button.setVisibility(mButtonClickListener == null ? View.GONE : View.VISIBLE);
                // Needs at least one whole unit, so an amount of 0.6 leaves the button disabled;
                // setButtonsEnabled(false) disables every button.
                holder.button.setEnabled((buttonsEnabled && r.getAmount() >= 1.0));
            } else
                holder.button.setVisibility(View.GONE);
        } else
            holder.button.setVisibility(View.GONE);

        holder.img.setImageResource(r.getImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Returns null for an out-of-range index, such as the -1 that getAdapterPosition gives for a
     * holder no longer bound, so listeners must accept null.
     */
    Resource getItem(int position) {
        Resource item;
        try {
            item = mData.get(position);
        } catch (IndexOutOfBoundsException e) {
            item = null;
        }
        return item;
    }

    // ---------------- Inner Viewholder class ----------------
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView change;
        TextView subtitle;
        Button button;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.resourceItemTitle);
            change = itemView.findViewById(R.id.resourceItemChange);
            subtitle = itemView.findViewById(R.id.resourceItemSubtitle);
            button = itemView.findViewById(R.id.resourceItemButton);
            img = itemView.findViewById(R.id.resourceItemImage);
            // Listeners are read at click time, not when the holder is built, so setting them
            // after creation still works.
            button.setOnClickListener((View v) -> {
                        if (mButtonClickListener != null)
                            mButtonClickListener.onResourceButtonClick(v, getItem(getAdapterPosition()));
                    }
            );
            itemView.setOnClickListener((View v) -> {
                        if (mItemClickListener != null)
                            mItemClickListener.onResourceItemClick(v, getItem(getAdapterPosition()));
                    }
            );
        }
    }

    // ---------------- Interfaces ----------------

    public interface ResourceItemClickListener {
        void onResourceItemClick(View view, Resource r);
    }

    public interface ResourceButtonClickListener {
        void onResourceButtonClick(View view, Resource r);
    }

    // allows clicks events to be caught
    public void setItemClickListener(ResourceItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setButtonClickListener(ResourceButtonClickListener buttonClickListener) {
        this.mButtonClickListener = buttonClickListener;
    }

    /**
     * Takes effect only for rows bound afterwards; call notifyDataSetChanged to update the buttons
     * already visible.
     */
    public void setButtonsEnabled(boolean b) {
        buttonsEnabled = b;
    }

}
