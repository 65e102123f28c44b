// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart); not the library's code.
// Draws each entry as a plain rectangle from 0 to its value, the value above it, x labels below
// (from the x axis' formatter, turned by its rotation angle) and y labels on the enabled sides.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class BarChart extends BarLineChartBase<BarData> {

    private static final int DEFAULT_BAR_COLOR = Color.rgb(64, 137, 219);
    private static final int GRID_COLOR = Color.argb(60, 128, 128, 128);

    private boolean fitBars;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1f));
        gridPaint.setColor(GRID_COLOR);
        axisTextPaint.setTextSize(dp(10f));
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** True: the x range ends exactly at the outer bars' edges; false: half a step past the outer values. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    /** Where everything goes for the current data and size. */
    private final class Geometry {
        RectF plot;
        float xFrom, xTo, yFrom, yTo, halfBar;
        /** Room kept under the plot for the values of negative bars. */
        float belowPlot;
        final List<Float> xLabelValues = new ArrayList<>();
        final List<String> xLabels = new ArrayList<>();
        final List<Float> yLabelValues = new ArrayList<>();
        final List<String> yLabelsLeft = new ArrayList<>();
        final List<String> yLabelsRight = new ArrayList<>();

        float px(float x) {
            return plot.left + (x - xFrom) / (xTo - xFrom) * plot.width();
        }

        float py(float y) {
            return plot.bottom - (y - yFrom) / (yTo - yFrom) * plot.height();
        }
    }

    private Geometry layout(RectF area) {
        BarData data = getData();
        Geometry g = new Geometry();
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        TreeSet<Float> xs = new TreeSet<>();
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                xs.add(e.getX());
            }
        }
        g.halfBar = Math.max(0f, data.getBarWidth()) / 2f;
        // Without fit bars, this stub pads the x range by at least half a unit past the outer
        // values. The library's BarChart instead uses exactly the smallest and largest x, so its
        // outer bars are cut in half at the edges.
        float pad = fitBars ? g.halfBar : Math.max(g.halfBar, 0.5f);
        g.xFrom = xMin - pad;
        g.xTo = xMax + pad;
        if (g.xTo <= g.xFrom) g.xTo = g.xFrom + 1f;

        // y labels at round steps, the range widened to whole steps
        YAxis left = getAxisLeft();
        YAxis right = getAxisRight();
        int count = Math.min(10, Math.max(2, left.getLabelCount()));
        float step = niceStep((yMax - yMin) / (count - 1));
        if (left.getGranularity() > 0f) step = Math.max(step, left.getGranularity());
        g.yFrom = (float) (Math.floor(yMin / step) * step);
        g.yTo = (float) (Math.ceil(yMax / step) * step);
        if (g.yTo <= g.yFrom) g.yTo = g.yFrom + step;
        int steps = Math.round((g.yTo - g.yFrom) / step);
        for (int k = 0; k <= steps; k++) {
            float v = g.yFrom + k * step;
            g.yLabelValues.add(v);
            g.yLabelsLeft.add(axisLabel(left, v));
            g.yLabelsRight.add(axisLabel(right, v));
        }

        // x labels at the entries' x values, thinned out to the label count and granularity
        XAxis xAxis = getXAxis();
        // In this stub, x labels sit only at the entries' own x values. The library's x axis
        // instead spaces its labels evenly over the axis range, guided by the label count.
        List<Float> xList = new ArrayList<>(xs);
        int every = 1;
        if (xAxis.getLabelCount() > 0 && xList.size() > xAxis.getLabelCount()) {
            every = (int) Math.ceil(xList.size() / (double) xAxis.getLabelCount());
        }
        Float last = null;
        for (int i = 0; i < xList.size(); i += every) {
            float x = xList.get(i);
            if (last != null && x - last < xAxis.getGranularity()) continue;
            last = x;
            g.xLabelValues.add(x);
            g.xLabels.add(axisLabel(xAxis, x));
        }

        axisTextPaint.setTextSize(dp(10f));
        float leftSpace = left.isEnabled() ? widest(g.yLabelsLeft) + dp(4f) : 0f;
        float rightSpace = right.isEnabled() ? widest(g.yLabelsRight) + dp(4f) : 0f;
        float bottomSpace = 0f;
        if (xAxis.isEnabled()) {
            double angle = Math.toRadians(xAxis.getLabelRotationAngle());
            float h = textHeight(axisTextPaint);
            for (String label : g.xLabels) {
                float w = axisTextPaint.measureText(label);
                bottomSpace = Math.max(bottomSpace, (float) (Math.abs(w * Math.sin(angle)) + Math.abs(h * Math.cos(angle))));
            }
            bottomSpace += dp(4f);
        }
        valuePaint.setTextSize(dp(data.getValueTextSize()));
        float topSpace = data.isDrawValuesEnabled() ? textHeight(valuePaint) + dp(2f) : 0f;
        g.belowPlot = yMin < 0 && data.isDrawValuesEnabled() ? textHeight(valuePaint) + dp(2f) : 0f;
        g.plot = new RectF(area.left + leftSpace, area.top + topSpace,
                area.right - rightSpace, area.bottom - bottomSpace - g.belowPlot);
        return g;
    }

    @Override
    void drawChart(Canvas canvas, RectF area, float phaseY) {
        BarData data = getData();
        Geometry g = layout(area);
        if (g.plot.width() <= 0 || g.plot.height() <= 0) return;
        XAxis xAxis = getXAxis();
        YAxis left = getAxisLeft();
        YAxis right = getAxisRight();

        // grid lines and y labels
        float textOffset = -(axisTextPaint.ascent() + axisTextPaint.descent()) / 2f;
        for (int i = 0; i < g.yLabelValues.size(); i++) {
            float y = g.py(g.yLabelValues.get(i));
            if (left.isEnabled() && left.isDrawGridLinesEnabled()) {
                canvas.drawLine(g.plot.left, y, g.plot.right, y, gridPaint);
            }
            if (left.isEnabled()) {
                axisTextPaint.setColor(left.getTextColor());
                axisTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(g.yLabelsLeft.get(i), g.plot.left - dp(4f), y + textOffset, axisTextPaint);
            }
            if (right.isEnabled()) {
                axisTextPaint.setColor(right.getTextColor());
                axisTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(g.yLabelsRight.get(i), g.plot.right + dp(4f), y + textOffset, axisTextPaint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float x : g.xLabelValues) {
                float px = g.px(x);
                canvas.drawLine(px, g.plot.top, px, g.plot.bottom, gridPaint);
            }
        }

        // bars and their values
        List<BarDataSet> sets = data.getDataSets();
        float zero = g.py(0f);
        for (BarDataSet set : sets) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float top = g.py(e.getY() * phaseY);
                barPaint.setColor(colorAt(set.getColors(), i, DEFAULT_BAR_COLOR));
                canvas.drawRect(g.px(e.getX() - g.halfBar), Math.min(top, zero),
                        g.px(e.getX() + g.halfBar), Math.max(top, zero), barPaint);
                if (data.isDrawValuesEnabled()) {
                    valuePaint.setColor(colorAt(set.getValueTextColors(), i, Color.BLACK));
                    float y = e.getY() >= 0 ? top - dp(2f) - valuePaint.descent() : top + dp(2f) - valuePaint.ascent();
                    canvas.drawText(formatValue(e.getY()), g.px(e.getX()), y, valuePaint);
                }
            }
        }

        // x labels below the plot
        if (xAxis.isEnabled()) {
            axisTextPaint.setColor(xAxis.getTextColor());
            float angle = xAxis.getLabelRotationAngle();
            float top = g.plot.bottom + g.belowPlot + dp(2f);
            for (int i = 0; i < g.xLabelValues.size(); i++) {
                float px = g.px(g.xLabelValues.get(i));
                String label = g.xLabels.get(i);
                if (angle == 0f) {
                    axisTextPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, px, top - axisTextPaint.ascent(), axisTextPaint);
                } else {
                    // Turned labels end (negative angle) or start (positive angle) at the axis.
                    canvas.save();
                    canvas.translate(px, top);
                    canvas.rotate(angle);
                    axisTextPaint.setTextAlign(angle < 0f ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    canvas.drawText(label, 0f, textOffset, axisTextPaint);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    int[] hitTest(float x, float y, RectF area) {
        Geometry g = layout(area);
        if (g.plot.width() <= 0 || !g.plot.contains(x, y)) return null;
        List<BarDataSet> sets = getData().getDataSets();
        for (int s = sets.size() - 1; s >= 0; s--) {
            List<BarEntry> entries = sets.get(s).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float cx = entries.get(i).getX();
                if (x >= g.px(cx - g.halfBar) && x <= g.px(cx + g.halfBar)) return new int[]{s, i};
            }
        }
        return null;
    }

    private String axisLabel(AxisBase axis, float value) {
        String text = axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : formatValue(value);
        return text != null ? text : "";
    }

    private float widest(List<String> labels) {
        float w = 0f;
        for (String label : labels) w = Math.max(w, axisTextPaint.measureText(label));
        return w;
    }

    /** 1, 2, 2.5 or 5 times a power of ten, at least the raw step. */
    private static float niceStep(float raw) {
        if (!(raw > 0f) || Float.isInfinite(raw)) return 1f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double[] factors = {1, 2, 2.5, 5, 10};
        for (double f : factors) {
            if (f * magnitude >= raw) return (float) (f * magnitude);
        }
        return (float) (10 * magnitude);
    }
}
