// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What both axes share: whether the line, the grid lines and the labels are drawn, and the label
 * text size (dp) and colour.
 */
public abstract class AxisBase {

    protected boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /**
     * The size is kept as given, where the library clamps it to between 6 and 24.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
