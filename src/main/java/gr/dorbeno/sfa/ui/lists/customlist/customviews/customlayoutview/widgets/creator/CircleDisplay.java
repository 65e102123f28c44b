/*
 * Draws a value against a total as a ring filled clockwise from the top, with the value as text in
 * the middle. showValue stores the value and total and sets mPhase, the filled share, either at
 * once or through a ValueAnimator whose updates redraw the view; onDraw reads mPhase for both the
 * wedge and the number shown. Touch turns the angle of the finger into a value and passes it back
 * through showValue without animation, so a drag cancels any running animation.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A circle that fills clockwise from the top to show a value against a total, with the value
 * written in its middle.
 */
public class CircleDisplay extends View {

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    private float mValue = 0f;
    private float mTotal = 100f;
    /** The share of the circle drawn so far, 0..1; runs up to value/total when animated. */
    private float mPhase = 0f;
    /**
     * In milliseconds; showValue does not animate when this is 0 or less.
     */
    private long mAnimDuration = 1000;
    /**
     * E.g. 50 makes the inner circle half the outer radius, leaving a ring half the radius wide.
     */
    private float mValueWidthPercent = 50f;
    /**
     * Decimal places of the text, rounded half up.
     */
    private int mFormatDigits = 0;
    private int mDimAlpha = 80;
    private float mStepSize = 1f;
    private boolean mTouchEnabled = true;
    private String mUnit = "%";
    private int mColor = Color.rgb(192, 255, 140);
    /**
     * The animator currently driving mPhase; showValue cancels it before starting another so two
     * never update mPhase together.
     */
    private ValueAnimator mAnimator;

    public CircleDisplay(Context context) {
        super(context);
        init();
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mArcPaint.setStyle(Paint.Style.FILL);
        mInnerPaint.setStyle(Paint.Style.FILL);
        mInnerPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        setTextSize(24f);
        setColor(mColor);
    }

    public void setAnimDuration(int durationMillis) {
        mAnimDuration = durationMillis;
    }

    /** The width of the value ring as a percent of the radius. */
    public void setValueWidthPercent(float percent) {
        mValueWidthPercent = percent;
        invalidate();
    }

    public void setFormatDigits(int digits) {
        mFormatDigits = digits;
    }

    /** The alpha (0..255) of the unfilled part of the ring. */
    public void setDimAlpha(int alpha) {
        mDimAlpha = alpha;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setStepSize(float stepSize) {
        mStepSize = stepSize;
    }

    /** Text size in sp. */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        mArcPaint.setColor(color);
        invalidate();
    }

    public void setUnit(String unit) {
        mUnit = unit;
        invalidate();
    }

    /**
     * Shows [toShow] out of [total]; a total of 0 or less shows an empty circle.
     */
    public void showValue(float toShow, float total, boolean animated) {
        mValue = toShow;
        mTotal = total;
        // E.g. 30 of 120 gives 0.25; 150 of 100 clamps to 1 and a negative value to 0.
        final float target = total > 0f ? Math.max(0f, Math.min(1f, toShow / total)) : 0f;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (animated && mAnimDuration > 0) {
            // Each animation starts from an empty circle, not from the current phase.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, target);
            mAnimator = animator;
            animator.setDuration(mAnimDuration);
            animator.addUpdateListener(a -> {
                mPhase = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            mPhase = target;
            invalidate();
        }
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle fits the smaller side and is centred along the longer one.
        float diameter = Math.min(getWidth(), getHeight());
        float left = (getWidth() - diameter) / 2f;
        float top = (getHeight() - diameter) / 2f;
        mCircleBox.set(left, top, left + diameter, top + diameter);

        // One paint draws the dim full disc and then the full-alpha wedge, so its alpha is set
        // back to 255 before the wedge.
        mArcPaint.setAlpha(mDimAlpha);
        canvas.drawOval(mCircleBox, mArcPaint);
        mArcPaint.setAlpha(255);
        // Android measures angles clockwise from the right, so 270 is the top; useCenter makes a
        // pie wedge, which the inner circle then cuts down to a ring.
        canvas.drawArc(mCircleBox, 270f, 360f * mPhase, true, mArcPaint);

        float radius = diameter / 2f;
        canvas.drawCircle(mCircleBox.centerX(), mCircleBox.centerY(), radius * (1f - mValueWidthPercent / 100f), mInnerPaint);

        // Shows total times phase, so during an animation the number counts up with the fill; e.g.
        // total 200 at phase 0.25 shows 50 with 0 digits. With no positive total the stored value
        // is shown.
        String text = BigDecimal.valueOf(mTotal > 0f ? mTotal * mPhase : mValue)
                .setScale(mFormatDigits, RoundingMode.HALF_UP).toPlainString() + mUnit;
        // ascent is negative, so this moves the baseline to put the text's middle on the circle's
        // centre.
        float textY = mCircleBox.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(text, mCircleBox.centerX(), textY, mTextPaint);
    }

    /** Dragging round the circle sets the value in steps of the step size, when touch is on. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mTotal <= 0f) {
            return super.onTouchEvent(event);
        }
        // atan2 of (dx, -dy) measures clockwise from the top: a touch right of the centre gives
        // 90, below 180, and left -90, which becomes 270.
        double angle = Math.toDegrees(Math.atan2(event.getX() - mCircleBox.centerX(), mCircleBox.centerY() - event.getY()));
        if (angle < 0) angle += 360;
        float value = (float) (angle / 360.0 * mTotal);
        // E.g. 27.4 with step 5 rounds to 25; a step of 0 or less keeps the raw value.
        if (mStepSize > 0f) value = Math.round(value / mStepSize) * mStepSize;
        // Every touch action is handled the same way and returns true, so the view keeps getting
        // move events while dragging.
        showValue(value, mTotal, false);
        return true;
    }
}
