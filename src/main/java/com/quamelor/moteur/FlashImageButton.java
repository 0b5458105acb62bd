/*
 * ImageButton that listens to its own touches and tints its drawable blue while a finger is down.
 * ACTION_DOWN applies a blue SRC_ATOP colour filter, ACTION_UP or ACTION_CANCEL clears it, and
 * other actions are left alone.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class FlashImageButton extends ImageButton implements View.OnTouchListener
{
    public FlashImageButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        ImageButton button;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                button = (ImageButton)v;
                button.getDrawable().setColorFilter(Color.BLUE,
                                                    PorterDuff.Mode.SRC_ATOP);

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                button = (ImageButton)v;
                button.getDrawable().clearColorFilter();

                break;
            }
            default:
                return false;
        }

        // Redraws the button so the filter change shows at once; only the three handled actions
        // reach this point.
        button.invalidate();
        // Returning false in every case leaves the event unconsumed, so the view's normal press
        // and click handling still runs.
        return false;
    }
}
