// Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts.Chart); not the library's code.
// A plain View that keeps the data it is given and draws it in onDraw (subclasses draw the
// shapes), shows a "no data" text while there is nothing to draw, grows the values in on
// animateY, and reports taps on an entry to the selection listener.
package com.github.mikephil.charting.charts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private String noDataText = "No chart data available.";
    private OnChartValueSelectedListener selectionListener;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private float phaseY = 1f;
    private ValueAnimator animator;
    private float downX, downY;

    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.##");

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        noDataPaint.setColor(Color.rgb(247, 189, 51));
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(dp(12f));
    }

    /** Replaces the data (null clears it) and redraws. */
    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Text drawn in the middle while the chart has no entries. */
    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Extra space around the chart, in dp, on top of the view's padding. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        invalidate();
    }

    /** Everything is worked out from the data at draw time, so this only redraws. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Grows the values from 0 to their size over the given time, at an even speed. */
    public void animateY(int durationMillis) {
        animateY(durationMillis, null);
    }

    /** Grows the values from 0 to their size over the given time, along the given curve. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Animators need a Looper thread; elsewhere the values are shown at full size at once.
        if (durationMillis <= 0 || Looper.myLooper() == null) {
            phaseY = 1f;
            invalidate();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(durationMillis);
        anim.setInterpolator(easing == Easing.EasingOption.EaseInOutQuad ? new InOutQuad() : new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                phaseY = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        // However the animation stops, the values end at full size.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                phaseY = 1f;
                invalidate();
            }
        });
        animator = anim;
        phaseY = 0f;
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = contentArea();
        if (data == null || data.getEntryCount() == 0 || !hasDrawableData()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                float y = getHeight() / 2f - (noDataPaint.ascent() + noDataPaint.descent()) / 2f;
                canvas.drawText(noDataText, getWidth() / 2f, y, noDataPaint);
            }
            return;
        }
        if (area.width() <= 0 || area.height() <= 0) return;
        drawChart(canvas, area, phaseY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selectionListener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A drag is not a tap.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) return true;
                int[] hit = data == null || data.getEntryCount() == 0 ? null : hitTest(event.getX(), event.getY(), contentArea());
                if (hit == null) {
                    selectionListener.onNothingSelected();
                } else {
                    DataSet<?> set = data.getDataSets().get(hit[0]);
                    Entry e = set.getEntries().get(hit[1]);
                    selectionListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), hit[0]));
                }
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Draws the data into the area; values are scaled by phaseY while animating. */
    abstract void drawChart(Canvas canvas, RectF area, float phaseY);

    /** {data set index, entry index} of the entry under the point, or null. */
    abstract int[] hitTest(float x, float y, RectF area);

    /** False when the entries add up to nothing drawable (e.g. a pie of zeros). */
    boolean hasDrawableData() {
        return true;
    }

    /** The view's area less its padding and the extra offsets. */
    RectF contentArea() {
        return new RectF(getPaddingLeft() + dp(extraLeft), getPaddingTop() + dp(extraTop),
                getWidth() - getPaddingRight() - dp(extraRight), getHeight() - getPaddingBottom() - dp(extraBottom));
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    String formatValue(float value) {
        return valueFormat.format(value);
    }

    /** colors[i % size], or the fallback for an empty list. */
    static int colorAt(List<Integer> colors, int i, int fallback) {
        if (colors == null || colors.isEmpty()) return fallback;
        Integer c = colors.get(i % colors.size());
        return c != null ? c : fallback;
    }

    /** Text height (ascent to descent) of the paint. */
    static float textHeight(Paint paint) {
        return paint.descent() - paint.ascent();
    }

    /** Quadratic speed-up over the first half, slow-down over the second. */
    private static final class InOutQuad implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            if (t < 0.5f) return 2f * t * t;
            float u = -2f * t + 2f;
            return 1f - u * u / 2f;
        }
    }
}
