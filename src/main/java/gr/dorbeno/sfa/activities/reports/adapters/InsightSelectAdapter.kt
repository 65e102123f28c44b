/*
 * Shows insight items as clickable rows in two layouts, headers and descriptions, and passes the
 * tapped item to the select callback. getItemViewType picks the row type from isHeader, and
 * onCreateViewHolder inflates the layout for that type. Each holder keeps the item it last bound,
 * so its click listener always reports the row's current item. Diff uses item equality to decide
 * when a row needs redrawing.
 */
package gr.dorbeno.sfa.activities.reports.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.reports.model.InsightSelectItem

class InsightSelectAdapter(
        val select: (InsightSelectItem) -> Unit
) : ListAdapter<InsightSelectItem, InsightSelectAdapter.InsightViewHolder>(
        Diff()) {

    companion object {

        private const val HEADER = 0
        private const val DESCRIPTION = 1
    }

    override fun getItemViewType(position: Int): Int {
        // Header rows get the header layout and every other item gets the description layout;
        // onCreateViewHolder relies on these two values.
        return if (getItem(position).isHeader()) HEADER else DESCRIPTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsightViewHolder {

        val layout = if (viewType == HEADER) {
            R.layout.list_item_insights_header
        } else {
            R.layout.list_item_insights_description
        }

        val view = LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)

        // The header flag tells the holder where to find its TextView.
        return InsightViewHolder(view, viewType == HEADER)
    }

    override fun onBindViewHolder(holder: InsightViewHolder, position: Int) {

        holder.update(getItem(position))
    }


    inner class InsightViewHolder(v: View, header: Boolean) : RecyclerView.ViewHolder(v) {

        val text: TextView
        /**
         * Stays null until update runs, so a tap before the first bind is ignored.
         */
        private var item: InsightSelectItem? = null

        init {

            // Header rows wrap the title in a layout; description rows are the TextView itself
            text = if (header) {
                v.findViewById(R.id.list_item_insights_header_title)
            } else {
                v as TextView
            }

            // One listener is set per holder, and it reads the current item when clicked, so
            // recycled holders need no new listener.
            text.setOnClickListener {
                item?.let {
                    select(it)
                }
            }
        }

        fun update(item: InsightSelectItem) {

            this.item = item
            text.text = item.text
        }
    }

    class Diff : DiffUtil.ItemCallback<InsightSelectItem>() {
        override fun areItemsTheSame(oldItem: InsightSelectItem, newItem: InsightSelectItem): Boolean {
            // Two items are the same row when both their header flag and their type match, even if
            // their text changed; areContentsTheSame then decides whether to rebind.
            return oldItem.isHeader() == newItem.isHeader() &&
                    oldItem.type == newItem.type
        }

        override fun areContentsTheSame(oldItem: InsightSelectItem, newItem: InsightSelectItem): Boolean {
            return oldItem == newItem
        }
    }
}
