// A small stand-in for the MPAndroidChart chart library (not served by the registries), written
// for this app: only the members its dashboard calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Vertical bars from a zero line, scaled so the largest value (and the most negative one, if any)
 * fills the plot, each with its value above it and its x-axis label, from the axis value
 * formatter, below the plot.
 */
public class BarChart extends Chart {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.##");
    /**
     * Grid background starts on in this stub, where the library's bar chart starts with it off.
     */
    private boolean drawGridBackground = true;
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    @Override
    protected void drawChart(Canvas canvas, float w, float h) {
        // With no data or no entries this stub paints nothing, where the library writes its
        // no-data text instead.
        if (data == null || data.getDataSet().getEntries().isEmpty()) return;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();
        int n = entries.size();
        float margin = dp(5), valueSize = 8f;

        float legendWidth = 0;
        if (set.getLabel() != null && set.getLabel().length() > 0)
            legendWidth = drawLegend(canvas, w, h, new String[]{set.getLabel()}, new int[]{set.getColor(0)});

        float yMin = 0, yMax = 0, xMin = entries.get(0).getX(), xMax = xMin;
        for (BarEntry e : entries) {
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
        }
        float range = yMax - yMin == 0 ? 1 : yMax - yMin;

        // Room for the x labels, turned by the rotation angle, and for the y labels.
        String[] labels = new String[n];
        setText(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER);
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float labelRoom = 0;
        for (int i = 0; i < n; i++) {
            float x = entries.get(i).getX();
            labels[i] = xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getFormattedValue(x, xAxis) : numberFormat.format(x);
            labelRoom = Math.max(labelRoom, rotatedHeight(textPaint.measureText(labels[i]), angle));
        }
        if (!xAxis.isDrawLabelsEnabled()) labelRoom = 0;
        setText(axisLeft.getTextSize(), axisLeft.getTextColor(), Paint.Align.RIGHT);
        float leftRoom = axisLeft.isDrawLabelsEnabled() ? yLabelWidth(yMin, yMax) + margin : 0;
        setText(axisRight.getTextSize(), axisRight.getTextColor(), Paint.Align.LEFT);
        float rightRoom = axisRight.isDrawLabelsEnabled() ? yLabelWidth(yMin, yMax) + margin : 0;

        // Values sit above the bars, and under the negative ones, so the x labels start below them.
        float valueRoom = dp(valueSize) + margin, labelTop = margin + (yMin < 0 ? valueRoom : 0);
        RectF plot = new RectF(margin + leftRoom, margin + valueRoom, w - margin - legendWidth - rightRoom,
                h - margin - labelRoom - labelTop);
        if (plot.width() <= 0 || plot.height() <= 0) return;

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }

        float slot = plot.width() / (xMax - xMin + 1);
        paint.setStrokeWidth(dp(1));
        // Grid lines fall only at the lowest value, zero and the highest value, where the library
        // draws one for each axis label.
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isDrawGridLinesEnabled()) continue;
            paint.setColor(Color.LTGRAY);
            for (float v : new float[]{yMin, 0, yMax}) {
                float y = valueToY(v, yMin, range, plot);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
        }
        if (xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(Color.LTGRAY);
            for (BarEntry e : entries) {
                float cx = plot.left + (e.getX() - xMin + 0.5f) * slot;
                canvas.drawLine(cx, plot.top, cx, plot.bottom, paint);
            }
        }

        // Bars and their values.
        float half = data.getBarWidth() * slot / 2;
        // Bar values are always drawn here, at a fixed 8 dp in black. The library skips them when
        // the data set's values are turned off, and it takes their size and colour from the data
        // set.
        setText(valueSize, Color.BLACK, Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            BarEntry e = entries.get(i);
            float cx = plot.left + (e.getX() - xMin + 0.5f) * slot;
            float top = valueToY(Math.max(e.getY(), 0), yMin, range, plot);
            float bottom = valueToY(Math.min(e.getY(), 0), yMin, range, plot);
            paint.setColor(set.getColor(i));
            canvas.drawRect(cx - half, top, cx + half, bottom, paint);
            float y = e.getY() < 0 ? bottom + dp(2) - textPaint.ascent() : top - dp(2) - textPaint.descent();
            canvas.drawText(numberFormat.format(e.getY()), cx, y, textPaint);
        }

        // Axis lines.
        paint.setColor(Color.DKGRAY);
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        if (axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        if (axisRight.isDrawAxisLineEnabled()) canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, paint);

        // Y labels: the highest and the lowest value.
        if (axisLeft.isDrawLabelsEnabled()) drawYLabels(canvas, axisLeft, Paint.Align.RIGHT, plot.left - margin, yMin, yMax, plot);
        if (axisRight.isDrawLabelsEnabled()) drawYLabels(canvas, axisRight, Paint.Align.LEFT, plot.right + margin, yMin, yMax, plot);

        // X labels: under every bar, or every step-th bar when there are more bars than labelCount.
        if (xAxis.isDrawLabelsEnabled()) {
            setText(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER);
            int step = xAxis.getLabelCount() > 0 ? Math.max(1, (n + xAxis.getLabelCount() - 1) / xAxis.getLabelCount()) : 1;
            for (int i = 0; i < n; i += step) {
                float cx = plot.left + (entries.get(i).getX() - xMin + 0.5f) * slot;
                float cy = plot.bottom + labelTop + rotatedHeight(textPaint.measureText(labels[i]), angle) / 2;
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), cx, cy);
                canvas.drawText(labels[i], cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                canvas.restore();
            }
        }
    }

    private float valueToY(float value, float yMin, float range, RectF plot) {
        return plot.bottom - (value - yMin) / range * plot.height();
    }

    /**
     * Height of a label of the given width once turned by the angle.
     */
    private float rotatedHeight(float width, double angle) {
        return (float) (Math.abs(width * Math.sin(angle)) + Math.abs(textPaint.getFontSpacing() * Math.cos(angle)));
    }

    private float yLabelWidth(float yMin, float yMax) {
        return Math.max(textPaint.measureText(numberFormat.format(yMin)), textPaint.measureText(numberFormat.format(yMax)));
    }

    /**
     * Only the highest and the lowest value are written, where the library writes labels at
     * several evenly spaced axis values.
     */
    private void drawYLabels(Canvas canvas, YAxis axis, Paint.Align align, float x, float yMin, float yMax, RectF plot) {
        setText(axis.getTextSize(), axis.getTextColor(), align);
        canvas.drawText(numberFormat.format(yMax), x, plot.top - textPaint.ascent() / 2, textPaint);
        canvas.drawText(numberFormat.format(yMin), x, plot.bottom, textPaint);
    }
}
