/*
 * Stand-in for MPAndroidChart's ILineDataSet: a line of a LineChart as the chart reads it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    /**
     * In dp.
     */
    float getLineWidth();
}
