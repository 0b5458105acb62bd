// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Writes a slice value as a percentage with one decimal, e.g. "12.5 %".
 */
public class PercentFormatter {

    /**
     * No thousands grouping, unlike MPAndroidChart's "###,###,##0.0" pattern.
     */
    private final DecimalFormat format = new DecimalFormat("0.0");

    public String getFormattedValue(float percent) {
        return format.format(percent) + " %";
    }
}
