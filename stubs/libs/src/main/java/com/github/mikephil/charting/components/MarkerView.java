// Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components.MarkerView); not the library's code.
// A small layout shown over a picked entry. Subclasses fill it in refreshContent and say in
// getOffset where it sits relative to the picked point. The stand-in charts do not show markers.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Called with the picked entry; the base sizes the marker to its content. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Offset in pixels from the picked point to the marker's top-left corner. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }
}
