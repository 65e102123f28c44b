/*
 * Builds a drag shadow one pixel square, held at its top-left corner, so almost nothing is drawn
 * under the finger.
 */
package gr.dorbeno.sfa.ui.bubbleactions;

import android.graphics.Point;
import android.view.View;

public class BubbleDragShadowBuilder extends View.DragShadowBuilder {
    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(1, 1);
        outShadowTouchPoint.set(0, 0);
    }
}
