// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.components;

/**
 * A value axis of a bar chart: its labels are the lowest and highest values, its grid lines run
 * at the lowest value, zero and the highest value.
 */
public class YAxis extends AxisBase {
}
