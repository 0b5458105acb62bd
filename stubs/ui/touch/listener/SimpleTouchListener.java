// Stand-in for the unserved library ui.touch.listener, written for this app. Only what TVPrmDocs
// calls is here: the constructor and onTouched, which a tap (down then up without moving past the
// touch slop) triggers. Drags and cancelled gestures, such as a ViewPager swipe, call nothing.
package ui.touch.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SimpleTouchListener implements View.OnTouchListener {

    private final int touchSlop;
    private float downX, downY;
    private boolean moved;

    public SimpleTouchListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called on the ACTION_UP event of a tap. Does nothing unless overridden.
     */
    public void onTouched(MotionEvent event) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    v.performClick();
                    onTouched(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                moved = true;
                break;
        }
        return true;
    }
}
