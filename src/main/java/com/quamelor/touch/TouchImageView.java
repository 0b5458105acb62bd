/*
 * Keeps one Matrix that maps the drawable into the view and rewrites it on every change. fitImage
 * resets the matrix to a scale that fits the whole image and centres it, whenever a drawable is
 * set or the size changes. A pinch multiplies the scale around the fingers, clamped between
 * fitScale and five times fitScale, and a drag translates the image. After each change, keepInside
 * maps the image bounds through the matrix and shifts them back into place.
 */
package com.quamelor.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view, can be pinch-zoomed (1x to 5x the fitted size) and
 * dragged. The image never leaves a gap at an edge it covers, and stays centred along an axis it
 * does not fill.
 */
public class TouchImageView extends ImageView {

    /**
     * The limit is relative to fitScale, not to the image's own pixels.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Set by fitImage. It stays 1 until a drawable and a non-zero size both exist.
     */
    private float fitScale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] v = new float[9];
                matrix.getValues(v);
                // Scaling is always uniform, so MSCALE_X is the scale on both axes. For example,
                // with fitScale 0.5, a current scale of 2.0 and a factor of 1.5, the target of 3.0
                // is capped to 2.5, and postScale applies 1.25.
                float scale = v[Matrix.MSCALE_X];
                float target = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    /**
     * Scales the drawable to fit the view and centres it.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // Nothing is fitted without a drawable, before layout gives a size, or for a drawable with
        // no intrinsic size, such as a plain colour, which reports -1.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // For example, a 1000×2000 image in a 500×600 view gives min(0.5, 0.3) = 0.3. The image is
        // drawn at 300×600 and moved 100 pixels right to centre it.
        fitScale = Math.min(vw / dw, vh / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        // The image's current bounds on screen give one correction per axis.
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // If the image is no larger than the view, it is centred: with size 600 and an image
        // spanning 50 to 350, the shift is (600 − 300) / 2 − 50 = 100. If the image is larger, a
        // gap at the start is closed by moving left, and a gap at the end by moving right.
        // Otherwise nothing moves.
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before this class's fields exist.
        if (matrix != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change refits the image, so the zoom is lost.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        // The drag follows the first pointer down.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the first pointer lifts, the next one takes over the drag.
                if (event.getActionIndex() == 0) {
                    lastX = event.getX(1);
                    lastY = event.getY(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // No drag happens while pinching, but lastX and lastY are still updated, so the
                // drag resumes without a jump.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                // getX() and getY() read pointer index 0.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Every touch is claimed, so the view receives the rest of each gesture.
        return true;
    }
}
