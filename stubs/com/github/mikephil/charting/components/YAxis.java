/*
 * Stand-in for MPAndroidChart's YAxis: whether a chart's y axis line is drawn and the lowest
 * value it shows.
 */
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;
    private boolean axisMinimumSet = false;
    private float axisMinimum;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Without it the chart starts at the lowest value of the data.
     */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
        axisMinimumSet = true;
    }

    public boolean isAxisMinCustom() {
        return axisMinimumSet;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
