// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.utils;

/**
 * The size, in pixels, of the area a chart draws in. The chart updates it when it is laid out.
 */
public class ViewPortHandler {

    private float chartWidth, chartHeight;

    public void setChartDimens(float width, float height) {
        // Only stores both, where MPAndroidChart also resizes its content rectangle here.
        chartWidth = width;
        chartHeight = height;
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public float getChartHeight() {
        return chartHeight;
    }
}
