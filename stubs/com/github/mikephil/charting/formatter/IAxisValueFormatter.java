// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Gives the label of an axis position. A bar chart asks only for the x of its entries.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
