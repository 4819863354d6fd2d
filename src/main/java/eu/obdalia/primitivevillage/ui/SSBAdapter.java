/*
 * ArrayAdapter for list and spinner rows with styled text. Each SSBItem builds its own
 * SpannableStringBuilder, which replaces the text in the row's android.R.id.text1 view.
 */
package eu.obdalia.primitivevillage.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Generic Spannable String Builder adapter
 */
public class SSBAdapter extends ArrayAdapter<SSBItem> {

    private final Context mContext;
    private int resourceLayout;

    public SSBAdapter(Context context, int resource, List<SSBItem> items) {
        super(context, resource, items);
        resourceLayout = resource;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null)
            v = LayoutInflater.from(mContext).inflate(resourceLayout, null);

        SSBItem item = getItem(position);

        if (item != null) {
            // The layout has only one TextView
            TextView tv = v.findViewById(android.R.id.text1);
            // A layout without android.R.id.text1 is returned unchanged.
            if (tv != null)
                tv.setText(item.toSSB(mContext));
        }
        return v;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter builds or recycles the drop-down row; only its text is overwritten here.
        View v = super.getDropDownView(position, convertView, parent);
        SSBItem item = getItem(position);

        if (item != null) {
            // The layout has only one TextView
            TextView tv = v.findViewById(android.R.id.text1);
            if (tv != null)
                tv.setText(item.toSSB(mContext));
        }
        return v;
    }

}
