// Stand-in for speedviewlib's PointerSpeedometer (com.github.anastr.speedviewlib.PointerSpeedometer, 1.1.x API); not the library's code.
// Draws a track along the arc in the mark color, the part up to the speed in the needle color,
// a line needle from the centre, and the speed text with its unit under the centre.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.anastr.speedviewlib.base.Speedometer;

public class PointerSpeedometer extends Speedometer {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointerSpeedometer(Context context) {
        super(context);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float track = dp(8f);
        textPaint.setTextSize(dp(16f));
        float textRoom = textPaint.descent() - textPaint.ascent() + dp(4f);
        RectF bounds = arcBounds(track, textRoom);
        if (bounds.width() <= 0f) return;
        float start = startDegree();
        float sweep = endDegree() - startDegree();

        // track, then the part of it up to the speed
        trackPaint.setStrokeWidth(track);
        trackPaint.setColor(markColor());
        trackPaint.setAlpha(70);
        canvas.drawArc(bounds, start, sweep, false, trackPaint);
        float needle = speedDegree();
        trackPaint.setColor(indicatorColor());
        trackPaint.setAlpha(160);
        canvas.drawArc(bounds, start, needle - start, false, trackPaint);

        // line needle from the centre towards the arc
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float r = bounds.width() / 2f - track;
        double rad = Math.toRadians(needle);
        needlePaint.setColor(indicatorColor());
        needlePaint.setStrokeWidth(dp(indicatorWidth()));
        canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * r, cy + (float) Math.sin(rad) * r, needlePaint);

        // speed and unit just under the centre
        textPaint.setColor(textColor());
        canvas.drawText(speedText(), cx, cy + dp(2f) - textPaint.ascent(), textPaint);
    }
}
