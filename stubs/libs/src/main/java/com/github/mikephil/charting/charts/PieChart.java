// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts.PieChart); not the library's code.
// Draws the first data set as plain slices (a ring when the hole is on), clockwise from the top,
// with each slice's label and value inside it or, for OUTSIDE_SLICE, at the end of a two-part line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private static final int DEFAULT_SLICE_COLOR = Color.rgb(64, 137, 219);
    private static final float START_ANGLE = 270f;
    private static final float HOLE_RATIO = 0.5f;

    private boolean drawHole = true;
    private boolean usePercentValues;
    private float entryLabelTextSize = 13f;
    private int entryLabelColor = Color.WHITE;
    private float centerTextSize = 12f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
        slicePaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1f));
    }

    /** Whether the middle of the pie is left empty, making it a ring. */
    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** Whether values are written as percentages of the total instead of as given. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    /** Size of the slice labels, in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
        invalidate();
    }

    /** Kept for the centre text; the stand-in has no centre text to draw. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    private PieDataSet dataSet() {
        PieData data = getData();
        return data == null || data.getDataSets().isEmpty() ? null : data.getDataSets().get(0);
    }

    private static float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry e : entries) total += Math.abs(e.getY());
        return total;
    }

    @Override
    boolean hasDrawableData() {
        PieDataSet set = dataSet();
        return set != null && total(set.getEntries()) > 0f;
    }

    private static boolean outside(PieDataSet set) {
        return set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE
                || set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
    }

    private float radius(RectF area, PieDataSet set) {
        float half = Math.min(area.width(), area.height()) / 2f;
        // Outside texts need room around the pie for their lines and words.
        return outside(set) ? half / (1f + set.getValueLinePart1Length()) * 0.8f : half * 0.95f;
    }

    @Override
    void drawChart(Canvas canvas, RectF area, float phaseY) {
        PieData data = getData();
        PieDataSet set = dataSet();
        List<PieEntry> entries = set.getEntries();
        float total = total(entries);
        float cx = area.centerX();
        float cy = area.centerY();
        float r = radius(area, set);
        // This stub leaves the hole unpainted. The library's PieChart fills the hole with its hole
        // colour, white by default, and draws a half-transparent ring around it.
        float hole = drawHole ? r * HOLE_RATIO : 0f;
        RectF outer = new RectF(cx - r, cy - r, cx + r, cy + r);
        RectF inner = new RectF(cx - hole, cy - hole, cx + hole, cy + hole);

        // slices
        float angle = START_ANGLE;
        float[] sweeps = new float[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            // Path arcs are taken mod 360, so a lone full slice stops just short of a full turn.
            float sweep = Math.min(359.99f, Math.abs(entries.get(i).getY()) / total * 360f * phaseY);
            sweeps[i] = sweep;
            if (sweep <= 0f) continue;
            Path path = new Path();
            if (hole > 0f) {
                path.arcTo(outer, angle, sweep, true);
                path.arcTo(inner, angle + sweep, -sweep);
            } else {
                path.moveTo(cx, cy);
                path.arcTo(outer, angle, sweep);
            }
            path.close();
            slicePaint.setColor(colorAt(set.getColors(), i, DEFAULT_SLICE_COLOR));
            canvas.drawPath(path, slicePaint);
            angle += sweep;
        }

        // texts
        labelPaint.setTextSize(dp(entryLabelTextSize));
        labelPaint.setColor(entryLabelColor);
        valuePaint.setTextSize(dp(data.getValueTextSize()));
        boolean labelOutside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        boolean valueOutside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        angle = START_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sweeps[i];
            if (sweep <= 0f) continue;
            PieEntry e = entries.get(i);
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            String label = e.getLabel() != null && !e.getLabel().isEmpty() ? e.getLabel() : null;
            String value = null;
            if (data.isDrawValuesEnabled()) {
                value = usePercentValues ? formatValue(Math.abs(e.getY()) / total * 100f) + " %" : formatValue(e.getY());
                valuePaint.setColor(colorAt(set.getValueTextColors(), i, Color.BLACK));
            }

            // inside: label over value, halfway across the ring (or 65% out on a full pie)
            float rIn = hole > 0f ? (hole + r) / 2f : r * 0.65f;
            float ix = cx + cos * rIn;
            float iy = cy + sin * rIn;
            String inLabel = labelOutside ? null : label;
            String inValue = valueOutside ? null : value;
            labelPaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            if (inLabel != null && inValue != null) {
                canvas.drawText(inLabel, ix, iy - labelPaint.descent(), labelPaint);
                canvas.drawText(inValue, ix, iy - valuePaint.ascent(), valuePaint);
            } else if (inLabel != null) {
                canvas.drawText(inLabel, ix, iy - (labelPaint.ascent() + labelPaint.descent()) / 2f, labelPaint);
            } else if (inValue != null) {
                canvas.drawText(inValue, ix, iy - (valuePaint.ascent() + valuePaint.descent()) / 2f, valuePaint);
            }

            // outside: a line out from the slice, then sideways, with the texts at its end
            String outLabel = labelOutside ? label : null;
            String outValue = valueOutside ? value : null;
            if (outLabel == null && outValue == null) continue;
            float r0 = r * set.getValueLinePart1OffsetPercentage() / 100f;
            float r1 = r * (1f + set.getValueLinePart1Length());
            float x0 = cx + cos * r0, y0 = cy + sin * r0;
            float x1 = cx + cos * r1, y1 = cy + sin * r1;
            float dir = cos >= 0f ? 1f : -1f;
            float x2 = x1 + dir * r * set.getValueLinePart2Length();
            linePaint.setColor(colorAt(set.getColors(), i, DEFAULT_SLICE_COLOR));
            canvas.drawLine(x0, y0, x1, y1, linePaint);
            canvas.drawLine(x1, y1, x2, y1, linePaint);
            Paint.Align align = dir > 0f ? Paint.Align.LEFT : Paint.Align.RIGHT;
            float tx = x2 + dir * dp(2f);
            labelPaint.setTextAlign(align);
            valuePaint.setTextAlign(align);
            if (outLabel != null && outValue != null) {
                canvas.drawText(outLabel, tx, y1 - labelPaint.descent(), labelPaint);
                canvas.drawText(outValue, tx, y1 - valuePaint.ascent(), valuePaint);
            } else if (outLabel != null) {
                canvas.drawText(outLabel, tx, y1 - (labelPaint.ascent() + labelPaint.descent()) / 2f, labelPaint);
            } else {
                canvas.drawText(outValue, tx, y1 - (valuePaint.ascent() + valuePaint.descent()) / 2f, valuePaint);
            }
        }
    }

    @Override
    int[] hitTest(float x, float y, RectF area) {
        PieDataSet set = dataSet();
        if (set == null) return null;
        List<PieEntry> entries = set.getEntries();
        float total = total(entries);
        if (total <= 0f) return null;
        float r = radius(area, set);
        float hole = drawHole ? r * HOLE_RATIO : 0f;
        double dx = x - area.centerX();
        double dy = y - area.centerY();
        double dist = Math.hypot(dx, dy);
        if (dist > r || dist < hole) return null;
        // Degrees clockwise from the slices' start at the top.
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        double fromStart = ((deg - START_ANGLE) % 360 + 720) % 360;
        double end = 0;
        for (int i = 0; i < entries.size(); i++) {
            end += Math.abs(entries.get(i).getY()) / total * 360.0;
            if (fromStart < end) return new int[]{0, i};
        }
        return null;
    }
}
