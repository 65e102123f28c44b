// Stand-in for TouchImageView (com.ortiz.touchview.TouchImageView); not the library's code.
// A plain ImageView that can be pinch-zoomed (1x to 4x, around the fingers) and dragged while
// zoomed; resetZoom goes back to the whole image fitted in the view.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                if (factor != 1f) {
                    startZooming();
                    zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    zoom = target;
                    keepInView();
                }
                return true;
            }
        });
    }

    /** Back to 1x: the whole image fitted in the view. */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // the finger left on the screen moves on from where it is, not from the lifted one
                int keep = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && zoom <= 1f) performClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Switches from the fitted scale type to an image matrix that starts as the fitted view. */
    private void startZooming() {
        if (getScaleType() == ScaleType.MATRIX) return;
        Drawable d = getDrawable();
        zoomMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            zoomMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    /** Keeps the zoomed image covering the view where it can (centred where it is smaller). */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF img = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            zoomMatrix.mapRect(img);
            float dx = shift(img.left, img.right, getWidth());
            float dy = shift(img.top, img.bottom, getHeight());
            zoomMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(zoomMatrix);
    }

    private static float shift(float start, float end, float size) {
        float length = end - start;
        if (length <= size) return (size - length) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0f;
    }
}
