// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A pie whose slices, from the top and clockwise, take their share of the total of the positive
 * values (a value of zero or less gets no slice). Each slice shows its value, or its percentage
 * when percent values are on, through the data's formatter; the legend lists every entry.
 */
public class PieChart extends Chart {

    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.##");
    private boolean drawHole = true, usePercentValues, drawEntryLabels = true;
    // Both radii are percentages of the pie radius.
    private float holeRadius = 40f, transparentCircleRadius = 45f;
    /**
     * Entry labels default to black here, where the library draws them white.
     */
    private int entryLabelColor = Color.BLACK;
    private float entryLabelTextSize = 10f;
    private PieData data;

    public PieChart(Context context) {
        super(context);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /**
     * The hole defaults to 40 and the transparent circle to 45 in this stub, below the library's
     * 50 and 55.
     */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    @Override
    protected void drawChart(Canvas canvas, float w, float h) {
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        int n = entries.size();
        String[] labels = new String[n];
        int[] colors = new int[n];
        float total = 0;
        int slices = 0;
        for (int i = 0; i < n; i++) {
            labels[i] = entries.get(i).getLabel();
            colors[i] = set.getColor(i);
            if (entries.get(i).getValue() > 0) {
                total += entries.get(i).getValue();
                slices++;
            }
        }
        float areaWidth = w - drawLegend(canvas, w, h, labels, colors);
        float radius = Math.min(areaWidth, h) / 2 - dp(set.getSelectionShift()) - dp(5);
        if (radius <= 0 || total <= 0) return;
        float cx = areaWidth / 2, cy = h / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float gap = slices > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0;

        float angle = 270;
        float[] middles = new float[n];
        for (int i = 0; i < n; i++) {
            float sweep = Math.max(0, entries.get(i).getValue()) / total * 360;
            middles[i] = angle + sweep / 2;
            if (sweep > 0) {
                float cut = sweep > gap ? gap : 0;
                paint.setColor(colors[i]);
                canvas.drawArc(oval, angle + cut / 2, sweep - cut, true, paint);
            }
            angle += sweep;
        }

        if (drawHole) {
            paint.setColor(Color.argb(100, 255, 255, 255));
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint);
        }

        // Values, then entry labels under them, halfway between the hole and the edge.
        float textRadius = drawHole ? radius * (1 + holeRadius / 100) / 2 : radius * 0.6f;
        for (int i = 0; i < n; i++) {
            float value = entries.get(i).getValue();
            if (value <= 0) continue;
            double mid = Math.toRadians(middles[i]);
            float x = cx + (float) (textRadius * Math.cos(mid)), y = cy + (float) (textRadius * Math.sin(mid));
            if (set.isDrawValuesEnabled()) {
                float shown = usePercentValues ? value / total * 100 : value;
                String text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(shown) : numberFormat.format(shown);
                // Value text is always black here, where the library uses the data set's value
                // text colour.
                setText(set.getValueTextSize(), Color.BLACK, Paint.Align.CENTER);
                canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                y += textPaint.getFontSpacing();
            }
            if (drawEntryLabels && labels[i] != null) {
                setText(entryLabelTextSize, entryLabelColor, Paint.Align.CENTER);
                canvas.drawText(labels[i], x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }
    }
}
