/*
 * Stand-in for MPAndroidChart's LineDataSet: the entries, colour and width of a chart line.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF3F7FBF;
    private float lineWidth = 1f;

    /**
     * @param entries In order of x.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /**
     * The stand-in chart draws lines only, never circles at the entries.
     */
    public void setDrawCircles(boolean enabled) {
    }

    /**
     * The stand-in chart draws lines only, never the entries' values.
     */
    public void setDrawValues(boolean enabled) {
    }
}
