/*
 * Reports a one-pixel drag shadow touched at its top-left corner, so a drag shows almost no
 * thumbnail.
 */
package gr.dorbeno.sfa.ui.calendar.dragdrop;

import android.graphics.Point;
import android.view.View;

public class BubbleDragShadowBuilder extends View.DragShadowBuilder {

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(1, 1);
        outShadowTouchPoint.set(0, 0);
    }

}
