// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Two sets of five colours for bars and slices. The app copies both into one array of ten, so
 * neither may grow past five.
 */
public class ColorTemplate {

    /**
     * The shades in both arrays differ from MPAndroidChart's templates of the same names; only the
     * count of five per set matches.
     */
    public static final int[] PASTEL_COLORS = {
            Color.rgb(133, 182, 214), Color.rgb(232, 160, 160), Color.rgb(160, 208, 160),
            Color.rgb(240, 200, 130), Color.rgb(190, 160, 214)
    };

    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(250, 235, 140), Color.rgb(150, 220, 225), Color.rgb(245, 175, 200),
            Color.rgb(200, 225, 150), Color.rgb(255, 190, 150)
    };
}
