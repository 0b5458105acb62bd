// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.data;

/**
 * The data of a bar chart: one set, and the bar width as a share (0..1) of the room of one bar.
 */
public class BarData {

    private final BarDataSet dataSet;
    private float barWidth = 0.8f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Defaults to 0.8 in this stub, where MPAndroidChart's BarData starts at 0.85.
     */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
