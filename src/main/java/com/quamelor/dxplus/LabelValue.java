package com.quamelor.dxplus;

/**
 * A key, count, label and value holder. Only the key and value can change after construction.
 */
public class LabelValue {

    private int key = 0;
    private int count = 0;
    private String label = "";
    private int value = 0;

    public LabelValue(int param_key, int param_count, String param_label, int param_value) {
        key = param_key;
        count = param_count;
        // The label is stored exactly as given, so null replaces the empty-string default.
        label = param_label;
        value = param_value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public int getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public void setValue(int param_value) {
        value = param_value;
    }

    public void setKey(int param_key) {
        key = param_key;
    }
}
