/*
 * Stand-in for MPAndroidChart's Description: a text drawn in a chart's bottom right corner.
 */
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
