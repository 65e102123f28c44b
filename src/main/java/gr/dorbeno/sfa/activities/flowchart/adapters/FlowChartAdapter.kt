/*
 * Binds flowchart graph nodes to item views inflated from the flowchart_node layout.
 * onBindViewHolder looks up the node at a position and passes its data to the holder's update,
 * which tints the frame, renders the HTML text and colours the title. The holder keeps the last
 * bound data, so a click on the item view hands that data to the adapter's listener. If no data
 * was bound, the click does nothing.
 */
package gr.dorbeno.sfa.activities.flowchart.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartData
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.graphview.AbstractGraphAdapter
import gr.dorbeno.sfa.utils.textOnColor

class FlowChartAdapter(private val listener: (FlowChartData) -> Unit) : AbstractGraphAdapter<FlowChartAdapter.FlowChartViewHolder, FlowChartData>() {

    /**
     * Both tints are parsed once, on first use. update gives the second tint to a node marked
     * originalNode and the first to every other node, including null data.
     */
    private val frameColor by lazy { Color.parseColor("#FFFDD0") }
    private val selectedFrameColor by lazy { Color.parseColor("#FFEF66") }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowChartViewHolder {
        return FlowChartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flowchart_node, parent, false))
    }

    override fun onBindViewHolder(holder: FlowChartViewHolder, position: Int) {
        val node = getNode(position)
        // A missing node gives null data, which update draws as an error placeholder with a black
        // title.
        holder.update(node?.data)
    }

    inner class FlowChartViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var data: FlowChartData? = null
        private val root: View = v.findViewById(R.id.root)
        private val title: TextView = v.findViewById(R.id.title)
        private val text: TextView = v.findViewById(R.id.text)

        init {
            v.setOnClickListener {
                data?.let { listener(it) }
            }
        }

        fun update(data: FlowChartData?) {
            this.data = data

            val frameTint = if (data?.originalNode == true) selectedFrameColor else frameColor
            root.background.setTint(frameTint)

            // Text is parsed as HTML in legacy mode. Null data shows a bold "error" instead.
            text.text = HtmlCompat.fromHtml(data?.text ?: "<b>error</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            text.setTextColor(Color.BLACK)

            val titleColor = data?.color ?: Color.BLACK
            title.setBackgroundColor(titleColor)
            // The title's text colour comes from textOnColor for the same colour used as its
            // background.
            title.setTextColor(itemView.context.textOnColor(titleColor))
            // A null, blank or "-" title falls back to a translated default label.
            title.text = data?.title.takeUnless { it.isNullOrBlank() || it == "-" } ?: Localization.translate("Μετασχηματισμός από το ERP")
        }

    }
}
