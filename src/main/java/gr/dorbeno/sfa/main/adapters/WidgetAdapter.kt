package gr.dorbeno.sfa.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.android.material.chip.Chip
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.main.model.SideWidget
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.DefaultCommandListener

/**
 * Side widgets of the first screen: the sales chart and the custom dashboard views. The switch
 * listener gets the id of a widget whose layout should change; the click listener gets the clicked
 * custom widget.
 */
class WidgetAdapter(
    private val switchListener: (String) -> Unit,
    private val clickListener: (SideWidget.Widget) -> Unit
) : RecyclerView.Adapter<WidgetAdapter.WidgetViewHolder>() {

    private val items = arrayListOf<SideWidget>()

    /**
     * A null list leaves the current items untouched; an empty list clears them.
     */
    fun submit(widgets: List<SideWidget>?) {
        if (widgets == null) {
            return
        }
        val old = items.toList()
        items.clear()
        items.addAll(widgets)
        DiffUtil.calculateDiff(WidgetDiff(old, widgets)).dispatchUpdatesTo(this)
    }

    /**
     * The sales chart takes two grid columns, every custom widget one.
     */
    fun getSpanSize(position: Int): Int = if (items.getOrNull(position) is SideWidget.Sales) SALES_SPAN else 1

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is SideWidget.Sales) SALES else WIDGET

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == SALES)
            SalesViewHolder(inflater.inflate(R.layout.list_item_sales, parent, false))
        else
            WidgetInfoViewHolder(inflater.inflate(R.layout.list_item_widget, parent, false))
    }

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.update(items[position])
    }

    private class WidgetDiff(val old: List<SideWidget>, val new: List<SideWidget>) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = old[oldItemPosition]
            val newItem = new[newItemPosition]
            // At most one sales chart is in the list; custom widgets match on their info id.
            return (oldItem is SideWidget.Sales && newItem is SideWidget.Sales) ||
                    (oldItem is SideWidget.Widget && newItem is SideWidget.Widget && oldItem.info.id == newItem.info.id)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            old[oldItemPosition] == new[newItemPosition]
    }

    abstract class WidgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun update(item: SideWidget)
    }

    class SalesViewHolder(view: View) : WidgetViewHolder(view) {
        private val chart: BarChart = view.findViewById(R.id.sales_chart)

        init {
            chart.description.isEnabled = false
            chart.legend.isEnabled = false
            chart.axisRight.isEnabled = false
            chart.xAxis.setDrawGridLines(false)
            chart.xAxis.granularity = 1F
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        }

        override fun update(item: SideWidget) {
            val sales = item as? SideWidget.Sales ?: return
            val data = sales.barData
            if (sales.error == null && data != null) {
                // Each x value is the index of its label; an index out of range gets no label.
                chart.xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                    sales.labels.getOrNull(value.toInt()) ?: ""
                }
                chart.xAxis.labelCount = sales.labels.size
                chart.data = data
                if (data.entryCount > 5) {
                    chart.xAxis.labelRotationAngle = -90f
                }
                chart.setFitBars(true)
                chart.animateY(1000)
                chart.notifyDataSetChanged()
            } else {
                // Without data the chart draws the error as its no-data text.
                chart.data = null
                chart.setNoDataText(sales.error ?: "")
            }
            chart.invalidate()
        }
    }

    inner class WidgetInfoViewHolder(view: View) : WidgetViewHolder(view) {
        private val content: FrameLayout = view.findViewById(R.id.widget_content)
        private val switchChip: Chip = view.findViewById(R.id.widget_switch)
        private val viewLoader = CustomLayoutViewLoader(view.context)
        private var widget: SideWidget.Widget? = null

        init {
            switchChip.setOnClickListener { widget?.let { switchListener(it.info.id) } }
        }

        override fun update(item: SideWidget) {
            val widget = item as? SideWidget.Widget ?: return
            this.widget = widget
            // A recycled holder still holds the previous widget's view.
            content.removeAllViews()
            val view = viewLoader.createView(widget.currentLayout.layoutPath, CursorRow())
            if (view != null) {
                view.setOnClickListener { clickListener(widget) }
                view.setCommandListener(DefaultCommandListener(itemView.context))
                content.addView(view)
                viewLoader.updateData(view, widget.data)
            }
            // The switch is offered only when there is another layout to switch to.
            switchChip.visibility = if (widget.definition.layoutsCount > 1) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val SALES = 0
        private const val WIDGET = 1
        private const val SALES_SPAN = 2
    }
}
