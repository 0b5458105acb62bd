// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * What both charts share. A chart is a plain View that may never be attached to a window: with
 * unspecified measure specs it takes its minimum size, and getChartBitmap paints its background
 * and its chart into a bitmap of its laid-out size. Text sizes and margins are in dp.
 */
public abstract class Chart extends View {

    private Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Without a background set, this bitmap stays transparent, whereas the library fills it
        // white.
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = viewPortHandler.getChartWidth(), h = viewPortHandler.getChartHeight();
        if (w <= 0 || h <= 0) return;
        // A chart without data draws nothing in this stub, where the library writes its no-data
        // message in the middle of the view.
        drawChart(canvas, w, h);
        if (description != null && description.getText() != null && description.getText().length() > 0) {
            setText(8f, Color.BLACK, Paint.Align.RIGHT);
            canvas.drawText(description.getText(), w - dp(5), h - dp(5), textPaint);
        }
    }

    /**
     * Draws the chart itself in a w by h area.
     */
    protected abstract void drawChart(Canvas canvas, float w, float h);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected void setText(float sizeDp, int color, Paint.Align align) {
        textPaint.setTextSize(dp(sizeDp));
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
    }

    /**
     * Draws the legend as a column at the right edge, centred vertically: a round mark in the
     * entry's colour, then its label, broken into lines no wider than 40% of the chart when word
     * wrap is on. Returns the width it takes, 0 when the legend is off.
     */
    protected float drawLegend(Canvas canvas, float w, float h, String[] labels, int[] colors) {
        if (!legend.isEnabled() || labels.length == 0) return 0;
        setText(legend.getTextSize(), Color.BLACK, Paint.Align.LEFT);
        float form = textPaint.getTextSize(), gap = form / 2, margin = dp(5);
        float lineHeight = textPaint.getFontSpacing(), maxText = Math.max(form, w * 0.4f - form - gap);
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<Integer> owners = new ArrayList<Integer>();
        float textWidth = 0;
        for (int i = 0; i < labels.length; i++) {
            String rest = labels[i] == null ? "" : labels[i];
            do {
                int n = legend.isWordWrapEnabled() ? Math.max(1, textPaint.breakText(rest, true, maxText, null)) : rest.length();
                // A line that must break does so after its last space, if it has one.
                if (n < rest.length() && rest.lastIndexOf(' ', n) > 0) n = rest.lastIndexOf(' ', n) + 1;
                String line = rest.substring(0, Math.min(n, rest.length()));
                rest = rest.substring(line.length());
                lines.add(line);
                owners.add(i);
                textWidth = Math.max(textWidth, textPaint.measureText(line));
            } while (rest.length() > 0);
        }
        float width = form + gap + textWidth + 2 * margin;
        float x = w - width + margin, y = (h - lines.size() * lineHeight) / 2;
        for (int k = 0; k < lines.size(); k++) {
            float middle = y + k * lineHeight + lineHeight / 2;
            if (k == 0 || !owners.get(k).equals(owners.get(k - 1))) {
                paint.setColor(colors[owners.get(k)]);
                canvas.drawCircle(x + form / 2, middle, form / 2, paint);
            }
            canvas.drawText(lines.get(k), x + form + gap, middle - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        return width;
    }
}
