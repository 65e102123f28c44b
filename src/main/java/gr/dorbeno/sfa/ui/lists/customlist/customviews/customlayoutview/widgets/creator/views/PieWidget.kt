/*
 * Renders a pie chart from a packed text value and turns a tap on a slice into a command. setValue
 * replaces the parsed slice list and rebuilds the chart data, storing each slice's id as entry
 * data. The selection listener reads that id back and runs a fixed widget command with it as the
 * StatusClassId parameter. An empty or unparsable value clears the chart and shows a translated
 * no-data message instead.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.log.LogCat

@SuppressLint("ViewConstructor")
class PieWidget(context: Context) : PieChart(context), WidgetView {

    /**
     * Holds the parsed slices. It is cleared and refilled on each setValue call, so slices never
     * carry over from one call to the next.
     */
    private val value: MutableList<ValueData> = mutableListOf()
    private lateinit var parentWidget: LayoutWidget

    private data class ValueData(
        val Id: Int,
        val description: String,
        val value: Float,
        val color: String
    )

    init {
        setWillNotDraw(false)
        setupPieChart()
    }

    override fun getView(): View {
        return this
    }

    private fun setupPieChart() {
        setDrawHoleEnabled(true)
        setUsePercentValues(false)
        setEntryLabelTextSize(11f)
        setEntryLabelColor(Color.BLACK)
        setCenterTextSize(20f)
        setExtraOffsets(5f, 5f, 5f, 5f)
        description.isEnabled = false

        setOnChartValueSelectedListener(PieOnChartValueSelectedListener(context))
        legend.isEnabled = false
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.setDrawInside(false)
    }

    private fun loadPieChartData() {
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()

        for (d in value) {
            // The id becomes the entry's data object, which onValueSelected forwards as the
            // command parameter. The colors list stays index-aligned with entries.
            entries.add(PieEntry(d.value, d.description, d.Id))
            // Color.parseColor throws for a colour string it cannot parse.
            colors.add(Color.parseColor(d.color))
        }

        if(entries.size > 0){
            val dataSet = PieDataSet(entries, "")

            dataSet.colors = colors
            dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
            dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
            dataSet.valueLinePart1OffsetPercentage = 80f
            dataSet.valueLinePart1Length = 0.4f
            dataSet.valueLinePart2Length = 0.4f

            val data = PieData(dataSet)
            data.setDrawValues(true)
            data.setValueTextSize(12f)
            data.setValueTextColor(Color.BLACK)
            setData(data)
            invalidate()
            animateY(1400, Easing.EasingOption.EaseInOutQuad)
        } else {
            // With no entries the old data is dropped, so the chart shows the no-data text instead
            // of stale slices.
            setData(null)
            setNoDataText(Localization.translate("Δε βρέθηκαν δεδομένα"))
            invalidate()
        }
    }

    override fun setValue(text: String?) {
        value.clear()
        if (text != null) {
            // Each entry has the form id,description,value,color (separators: "," ":" "#")
            value.addAll(text.split("|").map {
                // Because '#' is also a separator, a record such as "7,Open,12.5#FF0000" yields
                // four fields and the colour "#FF0000", with '#' put back in front of the fourth
                // field. A description containing any separator changes the field count, and that
                // record is dropped.
                val fields = it.split(",", ":", "#")
                // A record without exactly four fields, or with a non-numeric value, becomes null
                // and is filtered out. For example, "4:Lost:abc#FF0000" is skipped.
                if (fields.size == 4 && fields[2].toFloatOrNull() != null) ValueData(
                    fields[0].toInt(),
                    fields[1],
                    fields[2].toFloat(),
                    "#" + fields[3]
                ) else null
            }.filter { it != null }.map { it as ValueData })
        }
        // This also runs for null text, so clearing the value clears the chart too.
        loadPieChartData()
    }

    override fun setParentWidget(parentWidget: LayoutWidget?) {
        if (parentWidget != null) this.parentWidget = parentWidget
    }

    override fun getParentWidget(): LayoutWidget {
        return parentWidget
    }

    internal class PieOnChartValueSelectedListener constructor(context: Context) :
        OnChartValueSelectedListener {
        val context: Context = context
        override fun onValueSelected(e: Entry?, h: Highlight?) {
            LogCat.log { "PieChart - StatusClassId = ${e?.data}" }
            // Only a selected entry that carries data, the slice id, triggers the command. A
            // selection with null data is just logged.
            e?.data?.let {
                val passedParams = ArrayList<PassedParamForCommand>()
                passedParams.add(PassedParamForCommand("StatusClassId", it.toString()))
                // The context must resolve to an activity, otherwise the !! throws.
                CommandExecutor.executeCommand(this.context.getActivity()!!,"anew/opportunities/list_widget.vwd",passedParams)
            }
        }

        override fun onNothingSelected() {
            LogCat.log { "PieChart - onNothingSelected" }
        }
    }
}
