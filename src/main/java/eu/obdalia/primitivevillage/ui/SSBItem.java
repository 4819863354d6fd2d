/*
 * Supplies the styled text SSBAdapter shows for one entry.
 */
package eu.obdalia.primitivevillage.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;

public interface SSBItem {
    SpannableStringBuilder toSSB(Context c);
}
