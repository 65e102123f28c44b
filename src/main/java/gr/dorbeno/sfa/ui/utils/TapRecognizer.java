package gr.dorbeno.sfa.ui.utils;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a down/up touch pair into a tap when the finger moved less than tapMargin on both axes,
 * e.g. down at (100,100), up at (115,90) is a tap.
 */
public class TapRecognizer implements View.OnTouchListener {

    private final OnTapListener mListener;
    private PointF lastPoint;
    /**
     * Margin in the same units as MotionEvent coordinates; the check is strict, so a 20-unit move
     * is not a tap.
     */
    private float tapMargin = 20;

    public TapRecognizer(OnTapListener listener) {

        mListener = listener;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (mListener == null) {

            return false;

        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            if (mListener.shouldCatchTaps()) {

                // save current coordinates
                lastPoint = new PointF(event.getX(), event.getY());
                // indicate that we will manage the event
                return true;

            }


            // indicate that we will NOT manage the event, let it pass through us to get the scroll event.
            return false;

        }

        // UP is consumed even when no tap fired, so it does not reach other handlers.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // check if user hasn't scrolled the list
            if (lastPoint != null && Math.abs(lastPoint.x - event.getX()) < tapMargin && Math.abs(lastPoint.y - event.getY()) < tapMargin) {

                // if not, consider this a tap and notify the list

                if (mListener != null) {

                    mListener.onTap();

                }
            }

            // for both cases (either or not notified list for a tap event) indicate that we managed the event
            return true;

        }

        return false;
    }

    public interface OnTapListener {

        boolean shouldCatchTaps();

        void onTap();

    }
}
