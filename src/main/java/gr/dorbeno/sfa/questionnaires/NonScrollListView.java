/*
 * A ListView that measures its full content height, so every row is laid out and the list itself
 * never scrolls.
 */
package gr.dorbeno.sfa.questionnaires;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with an unbounded height so every row is laid out and the list never scrolls
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 keeps the size within the 30 bits a MeasureSpec leaves beside its
        // mode bits.
        super.onMeasure(widthMeasureSpec, expandSpec); 
        // Fixes the layout height to the measured height, so the parent keeps the full height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
