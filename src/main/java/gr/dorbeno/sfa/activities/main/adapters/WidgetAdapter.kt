/*
 * Shows a list of side widgets (a sales bar chart, a weather card and layout-driven custom
 * widgets) in a RecyclerView and forwards taps to listeners set by the host. A new list passed to
 * submit replaces the stored items, and DiffUtil works out the changes. getItemViewType maps each
 * item's subtype to one of three holders, which onCreateViewHolder builds. Every holder's update
 * casts the item to its own subtype and returns early on a mismatch. The holders are inner
 * classes, so they read the adapter's translator and its two click listeners directly; listeners
 * set after binding are still used on later taps.
 */
package gr.dorbeno.sfa.activities.main.adapters

import android.animation.ArgbEvaluator
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.android.material.chip.Chip
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.SideWidget
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.DefaultCommandListener
import gr.dorbeno.sfa.utils.getAttrColor

class WidgetAdapter : RecyclerView.Adapter<WidgetAdapter.WidgetViewHolder>() {

    /**
     * Current contents, replaced as a whole by submit; positions here are the adapter positions.
     */
    private val items = arrayListOf<SideWidget>()

    private val translator: Translator by lazy {
        Localization
    }

    /**
     * Called with the tapped widget by the weather card and by custom widget views; stays null
     * until setWidgetClickListener is called, and then taps do nothing.
     */
    private var widgetClicked: ((widget: SideWidget) -> Unit)? = null

    fun setWidgetClickListener(
        listener: (widget: SideWidget) -> Unit
    ) {
        widgetClicked = listener
    }

    /**
     * Receives the id of a custom widget whose layout-switch chip was tapped.
     */
    private var switchListener: ((widget: String) -> Unit)? = null

    fun setSwitchListener(listener: (widget: String) -> Unit) {
        switchListener = listener
    }

    /**
     * A null list is ignored and the current items stay, while an empty list removes every item.
     * The old contents are copied before clearing, because the diff must compare against them
     * after items already holds the new list.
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
     * Treats the sales and weather entries as single slots, so a weather change from Loading to
     * Info counts as a change in place, not a remove and insert. Custom widgets match by info.id.
     */
    private class WidgetDiff(val old: List<SideWidget>, val new: List<SideWidget>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return old.size
        }

        override fun getNewListSize(): Int {
            return new.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = old[oldItemPosition]
            val newItem = new[newItemPosition]
            if (oldItem is SideWidget.Sales && newItem is SideWidget.Sales) {
                return true
            }
            if (oldItem is SideWidget.Weather && newItem is SideWidget.Weather) {
                return true
            }
            if (oldItem is SideWidget.Widget && newItem is SideWidget.Widget && oldItem.info.id == newItem.info.id) {
                return true
            }
            return false
        }

        /**
         * Relies on SideWidget equality, so a redraw happens only when == reports a difference.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return old[oldItemPosition] == new[newItemPosition]
        }
    }

    override fun getItemCount() = items.size

    /**
     * Anything that is neither Sales nor Weather is bound by WidgetInfoViewHolder, whose update
     * returns early unless the item is a SideWidget.Widget.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is SideWidget.Sales -> SALES
            is SideWidget.Weather -> WEATHER
            else -> WIDGET
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        return when (viewType) {
            SALES -> SalesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_sales, parent, false))
            WEATHER -> WeatherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_weather, parent, false))
            else -> WidgetInfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_widget, parent, false))
        }
    }

    /**
     * The full-span flag is set to true or false on every bind, so a reused holder never keeps a
     * stale value. The cast returns null when the layout manager is not staggered, and the step is
     * then skipped.
     */
    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        val widget = items[position]
        holder.update(widget)
        // The sales chart spans the whole width of the grid
        val params = holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams
        params?.isFullSpan = widget is SideWidget.Sales
    }

    abstract class WidgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Last bound item, read later by click handlers; subclasses assign it themselves in
         * update.
         */
        protected var item: SideWidget? = null
        abstract fun update(item: SideWidget)
    }

    inner class WeatherViewHolder(view: View) : WidgetViewHolder(view) {
        private val weatherProgress = view.findViewById<ProgressBar>(R.id.weather_progress)
        private val weatherMessage = view.findViewById<TextView>(R.id.weather_message)
        private val weatherIcon = view.findViewById<TextView>(R.id.weather_icon)
        private val weatherDescription = view.findViewById<TextView>(R.id.weather_description)
        private val weatherTime = view.findViewById<TextView>(R.id.weather_time)
        private val weatherTemperature = view.findViewById<TextView>(R.id.weather_temperature)
        private val weatherCity = view.findViewById<TextView>(R.id.weather_city)
        private val weatherSource = view.findViewById<TextView>(R.id.weather_source)
        /**
         * Held so the card's click listener can pass the current weather state, whatever its
         * subtype.
         */
        var widget: SideWidget.Weather? = null

        init {
            // The icon text is a glyph from this font, which is why it is read from a string
            // resource in update.
            weatherIcon.typeface = Typeface.createFromAsset(view.context.assets, "weathericons-regular-webfont.ttf")
            view.setOnClickListener {
                widget?.let { widget ->
                    widgetClicked?.invoke(widget)
                }
            }
        }

        override fun update(item: SideWidget) {
            val widget = item as? SideWidget.Weather ?: return
            this.widget = widget
            // Only Info shows weather data; every other state shows a message instead. Loading
            // gets an empty message, plus the spinner.
            val showWeather = widget is SideWidget.Weather.Info
            weatherMessage.visibility = if (showWeather) View.GONE else View.VISIBLE
            weatherMessage.text = when (widget) {
                is SideWidget.Weather.NoPermission -> translator.translate("Απαραίτητη χρήση τοποθεσίας. Πατήστε για να δώσετε δικαιώματα χρήσης τοποθεσίας")
                is SideWidget.Weather.NoInternet -> translator.translate("Απαιτείται σύνδεση στο διαδίκτυο. Ενεργοποιήστε τη σύνδεση και πατήστε για ενημερωση")
                is SideWidget.Weather.NoLocation -> translator.translate("Δεν υπάρχει διαθέσιμη γεωγραφική τοποθεσία")
                else -> ""
            }
            // INVISIBLE rather than GONE keeps the card's size the same while there is no data.
            val weatherVisibility = if (showWeather) View.VISIBLE else View.INVISIBLE
            weatherProgress.visibility = if (widget is SideWidget.Weather.Loading) View.VISIBLE else View.GONE
            weatherIcon.visibility = weatherVisibility
            weatherDescription.visibility = weatherVisibility
            weatherTime.visibility = weatherVisibility
            weatherTemperature.visibility = weatherVisibility
            weatherCity.visibility = weatherVisibility
            weatherSource.visibility = weatherVisibility
            val info = widget as? SideWidget.Weather.Info
            // Every field is blanked when there is no Info, so a reused card shows no old
            // readings.
            weatherIcon.text = if (info != null) itemView.context.getString(info.icon) else ""
            weatherDescription.text = info?.description ?: ""
            weatherTime.text = info?.time ?: ""
            weatherTemperature.text = info?.temperature ?: ""
            weatherCity.text = info?.city ?: ""
        }
    }

    inner class SalesViewHolder(view: View) : WidgetViewHolder(view) {
        private val chart: BarChart = view.findViewById(R.id.sales_chart)
        private val chartTitle: TextView = view.findViewById(R.id.sales_chart_title)
        override fun update(item: SideWidget) {
            val sales = item as? SideWidget.Sales ?: return
            this.item = sales
            if (sales.error == null) {
                // Chart x values are label indices: x = 2.0 shows labels[2], and an index outside
                // the list shows an empty label.
                chart.xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                    sales.labels.getOrNull(value.toInt()) ?: ""
                }
                chart.xAxis.labelCount = sales.labels.size
                sales.barData?.apply {
                    val startColor = itemView.context.getAttrColor(R.attr.colorSecondaryDark)
                    val endColor = itemView.context.getAttrColor(R.attr.colorSecondaryLight)
                    val numberOfColors = 12
                    val valuesColor = itemView.context.getAttrColor(R.attr.colorOnBackground)
                    // Clears the colours from earlier binds, so the set keeps exactly 12 colours
                    // instead of growing.
                    resetColors()
                    // Bar colors form a gradient from the dark to the light secondary color
                    (1..numberOfColors).forEach {
                        // The fraction runs from 1/12 to 12/12. The first bar is therefore already
                        // one step toward the light colour, the twelfth is exactly the light
                        // colour, and the pattern repeats after that.
                        val color = ArgbEvaluator().evaluate((it.toDouble() / numberOfColors).toFloat(), startColor, endColor)
                        (color as? Int)?.let { rgbColor ->
                            addColor(rgbColor)
                        }
                    }
                    valueTextColors = listOf(valuesColor)
                    // When barData is null the chart keeps whatever data it held before this bind.
                    chart.data = BarData(this)
                }
                // Labels turn vertical once there are six or more entries, for example six months.
                if (chart.data.entryCount > 5) {
                    chart.xAxis.labelRotationAngle = -90f
                }
                chart.setFitBars(true)
                chart.data.barWidth = 0.95F
                chart.setNoDataText("No chart data available.")
                chart.animateY(1000)
                chart.notifyDataSetChanged()
                chart.invalidate()
            } else {
                // Removing the data makes the chart draw its no-data text, which here is the error
                // message.
                chart.data = null
                chart.setNoDataText(sales.error)
                chart.invalidate()
            }
        }

        init {
            chart.description.isEnabled = false
            chart.legend.isEnabled = false
            chart.axisRight.isEnabled = false
            chart.xAxis.setDrawGridLines(false)
            // Granularity 1 keeps axis steps on whole indices, matching the label lookup in
            // update.
            chart.xAxis.granularity = 1F
            chart.axisLeft.textColor = itemView.context.getAttrColor(R.attr.colorOnBackground)
            chart.xAxis.textColor = itemView.context.getAttrColor(R.attr.colorOnBackground)
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            chartTitle.text = translator.translate("Παραγγελίες ανά μήνα")
        }
    }

    inner class WidgetInfoViewHolder(view: View) : WidgetViewHolder(view) {
        private val content: FrameLayout = view.findViewById(R.id.widget_content)
        private val switchChip: Chip = view.findViewById(R.id.widget_switch)
        /**
         * Inflates the custom layout named by the widget's current layout path and fills it with
         * data.
         */
        private val viewLoader = CustomLayoutViewLoader(view.context)

        init {
            switchChip.setOnClickListener(::onSwitchClicked)
        }

        /**
         * Uses the stored item, so the id reported is the one from the latest bind.
         */
        private fun onSwitchClicked(v: View) {
            (item as? SideWidget.Widget)?.let {
                switchListener?.invoke(it.info.id)
            }
        }

        override fun update(item: SideWidget) {
            val widget = item as? SideWidget.Widget ?: return
            this.item = widget
            // The old view is dropped and a new one built on every bind, because the layout path
            // may differ between items or after a switch.
            content.removeAllViews()
            // The view is built with an empty CursorRow; the real values are applied by updateData
            // only after it has been added to the container.
            val view = viewLoader.createView(item.currentLayout.layoutPath, CursorRow())
            if (view != null) {
                view.setOnClickListener {
                    widgetClicked?.invoke(widget)
                }
                view.setCommandListener(DefaultCommandListener(itemView.context))
                content.addView(view)
                viewLoader.updateData(view, widget.data)
            }
            // The chip appears only when the definition has more than one layout to switch
            // between. When it shows, its label is the data's "span" value if present, or else the
            // translated fallback.
            switchChip.isVisible = item.definition.layoutsCount > 1
            if (switchChip.isVisible) {
                switchChip.setChipIconResource(R.drawable.ic_calendar)
                switchChip.text = widget.data.getString("span")
                    ?: translator.translate("Σύνδεση με προφίλ %s")
            }
        }
    }

    companion object {
        /**
         * View-type ids returned by getItemViewType and read by onCreateViewHolder.
         */
        private const val SALES = 0
        private const val WIDGET = 1
        private const val WEATHER = 2
    }
}
