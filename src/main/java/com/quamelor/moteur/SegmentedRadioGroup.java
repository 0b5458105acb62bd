/*
 * RadioGroup that gives its children segment-style backgrounds once inflation from XML has
 * finished, so the drawables depend on how many children the layout declared.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.quamelor.R;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applySegmentBackgrounds() {
        int count = super.getChildCount();
        // A lone child gets the standalone segment drawable and two children get left and right.
        // With more, the two ends get left and right and every child between gets middle, so four
        // children become left, middle, middle, right. With no children nothing is set.
        if (count == 1) {
            View single = super.getChildAt(0);
            single.setBackgroundResource(R.drawable.segment_button);
        } else if (count == 2) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
            super.getChildAt(1).setBackgroundResource(R.drawable.segment_radio_right);
        } else if (count > 2) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
            for (int i = 1; i < count - 1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
            }
            super.getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applySegmentBackgrounds();
    }
}
