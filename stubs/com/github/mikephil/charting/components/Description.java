// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.components;

/**
 * The text a chart writes in its bottom right corner; nothing is written while it is empty.
 */
public class Description {

    /**
     * Empty by default, unlike the library's placeholder text.
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
