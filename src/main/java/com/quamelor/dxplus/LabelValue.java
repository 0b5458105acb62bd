/*
 * Holds one entry's amount, percent, label and value, all set by the only constructor and read
 * back through plain getters.
 */
package com.quamelor.dxplus;

/**
 * An amount, percent, label and value holder. Only the amount and value can change after construction.
 */
public class LabelValue {

    /**
     * These defaults are always overwritten by the constructor, so a null label passed in stays
     * null.
     */
    private int amount = 0;
    private int percent = 0;
    private String label = "";
    private int value = 0;

    public LabelValue(int param_amount, int param_percent, String param_label, int param_value) {
        amount = param_amount;
        percent = param_percent;
        label = param_label;
        value = param_value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public int getAmount() {
        return amount;
    }

    public int getPercent() {
        return percent;
    }

    public void setValue(int param_value) {
        value = param_value;
    }

    public void setAmount(int param_amount) {
        amount = param_amount;
    }
}
