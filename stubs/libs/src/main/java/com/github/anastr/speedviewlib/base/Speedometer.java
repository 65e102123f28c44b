// Stand-in for speedviewlib's Speedometer (com.github.anastr.speedviewlib.base.Speedometer, 1.1.x API); not the library's code.
// A gauge drawn on an arc: start and end angles (degrees clockwise from 3 o'clock), the mode
// that says which part of a circle is used, and the needle's and marks' looks.
package com.github.anastr.speedviewlib.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import com.github.anastr.speedviewlib.components.Indicators.Indicator;

public abstract class Speedometer extends Gauge {

    /** Which part of a circle the arc takes; TOP is the upper half, so the view can be half as tall. */
    public enum Mode {
        TOP
    }

    private Mode mode;
    private int startDegree = 135;
    private int endDegree = 405;
    private Indicator.Indicators indicator = Indicator.Indicators.LineIndicator;
    private int indicatorColor = Color.rgb(33, 150, 243);
    private float indicatorWidth = 4f;
    private int markColor = Color.GRAY;

    protected Speedometer(Context context) {
        super(context);
    }

    public void setSpeedometerMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public void setStartDegree(int degree) {
        startDegree = degree;
        invalidate();
    }

    public void setEndDegree(int degree) {
        endDegree = degree;
        invalidate();
    }

    public void setIndicator(Indicator.Indicators indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    /** Needle thickness, in dp. */
    public void setIndicatorWidth(float width) {
        indicatorWidth = width;
        invalidate();
    }

    public void setMarkColor(int color) {
        markColor = color;
        invalidate();
    }

    protected int startDegree() {
        return startDegree;
    }

    protected int endDegree() {
        return endDegree;
    }

    protected int indicatorColor() {
        return indicatorColor;
    }

    protected float indicatorWidth() {
        return indicatorWidth;
    }

    protected int markColor() {
        return markColor;
    }

    /** Angle of the needle for the current speed. */
    protected float speedDegree() {
        float range = maxSpeed() - minSpeed();
        float fraction = range == 0f ? 0f : (speed() - minSpeed()) / range;
        return startDegree + fraction * (endDegree - startDegree);
    }

    /** Circle the arc lies on: in TOP mode its centre sits near the bottom of the view. */
    protected RectF arcBounds(float margin, float textRoom) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float r;
        float cy;
        if (mode == Mode.TOP) {
            r = Math.min(w / 2f, h - textRoom) - margin;
            cy = getPaddingTop() + margin + r;
        } else {
            r = Math.min(w, h) / 2f - margin;
            cy = getPaddingTop() + h / 2f;
        }
        r = Math.max(r, 0f);
        return new RectF(cx - r, cy - r, cx + r, cy + r);
    }
}
