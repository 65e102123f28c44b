// Stand-in for speedviewlib's Gauge (com.github.anastr.speedviewlib.base.Gauge, 1.1.x API); not the library's code.
// A plain View holding a speed between a minimum and a maximum, the unit written after it and
// how the number is written. Subclasses draw it.
package com.github.anastr.speedviewlib.base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Locale;

public abstract class Gauge extends View {

    /** Where the speed text is written. */
    public enum Position {
        CENTER
    }

    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed = 0f;
    private String unit = "";
    private byte speedTextFormat = 1;
    private Position speedTextPosition = Position.CENTER;
    private int textColor = Color.BLACK;
    private boolean withTremble = true;

    protected Gauge(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** Whether the needle shakes around the speed; the stand-in's needle stays still either way. */
    public void setWithTremble(boolean withTremble) {
        this.withTremble = withTremble;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
        speed = clamp(speed);
        invalidate();
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        speed = clamp(speed);
        invalidate();
    }

    /** 0 writes the speed as a whole number, anything else with one decimal. */
    public void setSpeedTextFormat(byte format) {
        speedTextFormat = format;
        invalidate();
    }

    /** Written after the speed, e.g. "%". */
    public void setUnit(String unit) {
        this.unit = unit != null ? unit : "";
        invalidate();
    }

    public void setSpeedTextPosition(Position position) {
        speedTextPosition = position;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /** Moves the needle to the speed, kept between the minimum and the maximum. */
    public void speedTo(float speed) {
        this.speed = clamp(speed);
        invalidate();
    }

    private float clamp(float value) {
        float lo = Math.min(minSpeed, maxSpeed);
        float hi = Math.max(minSpeed, maxSpeed);
        return Math.max(lo, Math.min(hi, value));
    }

    protected float minSpeed() {
        return minSpeed;
    }

    protected float maxSpeed() {
        return maxSpeed;
    }

    protected float speed() {
        return speed;
    }

    protected int textColor() {
        return textColor;
    }

    /** The speed as the format says, followed by the unit. */
    protected String speedText() {
        String number = speedTextFormat == 0
                ? String.valueOf(Math.round(speed))
                : String.format(Locale.getDefault(), "%.1f", speed);
        return number + unit;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
