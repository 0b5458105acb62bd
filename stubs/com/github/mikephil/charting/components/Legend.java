// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.components;

/**
 * The list of entry labels next to a chart, each after a coloured mark. Only the placement the
 * app asks for exists: a column at the right edge, centred vertically, with round marks.
 */
public class Legend {

    /**
     * Each enum has one constant, where the library offers more placements and forms. The form,
     * alignment and orientation set below are stored but never change the drawing.
     */
    public enum LegendForm { CIRCLE }

    public enum LegendVerticalAlignment { CENTER }

    public enum LegendHorizontalAlignment { RIGHT }

    public enum LegendOrientation { VERTICAL }

    private boolean enabled = true, wordWrapEnabled;
    private float textSize = 10f;
    private LegendForm form = LegendForm.CIRCLE;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.CENTER;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.RIGHT;
    private LegendOrientation orientation = LegendOrientation.VERTICAL;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }

    public float getTextSize() {
        return textSize;
    }
}
