// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components.AxisBase); not the library's code.
// Settings shared by the x and y axes: label formatter, label count, step and grid lines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private float granularity = 0f;
    private boolean drawGridLines = true;

    /** The formatter for the labels, or null for the stand-in's plain number format. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Most labels the axis shows. */
    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    /** Smallest step between two labels; 0 lets the chart choose. */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Whether grid lines are drawn at the labels; read by the chart stand-ins. */
    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }
}
