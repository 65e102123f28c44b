/*
 * Grid layout manager that stretches its cells so the whole grid fits inside the RecyclerView
 * without scrolling. Every route that creates child layout params passes through spanLayoutSize,
 * which sets each cell's size along the scroll axis from the current item count and the space
 * available. Scrolling is switched off in both directions.
 */
package gr.dorbeno.sfa.activities.calendar.adapters

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil
import kotlin.math.roundToInt

class MonthLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return spanLayoutSize(super.generateDefaultLayoutParams())
    }

    override fun generateLayoutParams(context: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
        return spanLayoutSize(super.generateLayoutParams(context, attrs))
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        return spanLayoutSize(super.generateLayoutParams(lp))
    }

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
        return super.checkLayoutParams(lp);
    }

    // Sizes each cell so that all rows (or columns) together fill the available space
    private fun spanLayoutSize(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        if (orientation == HORIZONTAL) {
            // In horizontal orientation the spans run down the screen, so the division counts
            // columns and the result is a width.
            layoutParams.width = (horizontalSpace / ceil(itemCount.toDouble() / spanCount)).roundToInt()
        } else if (orientation == VERTICAL) {
            // The row count is the item count divided by spanCount, rounded up. For example, 42
            // days with 7 spans give 6 rows, so a 1200 px inner height makes each cell 200 px; 35
            // days give 5 rows of 240 px.
            layoutParams.height = (verticalSpace / ceil(itemCount.toDouble() / spanCount)).roundToInt()
        }
        return layoutParams
    }

    /**
     * This is the width inside the padding, the space the cells share.
     */
    private val horizontalSpace: Int
        get() = width - paddingRight - paddingLeft

    private val verticalSpace: Int
        get() = height - paddingBottom - paddingTop

    /**
     * Scrolling is off because the sized cells already fill the view.
     */
    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
