/*
 * Lists ItemLinksItem entries in a RecyclerView as rows showing only their description, and hands
 * the tapped entry to the onItemClick callback given at construction. submitItems replaces the
 * adapter's own list and has DiffUtil, through ItemDiff, dispatch the row changes between a copy
 * of the old list and the new one.
 */
package gr.dorbeno.sfa.activities.items.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.items.models.ItemLinksItem

/**
 * onItemClick is kept for the adapter's lifetime and passed into every bind, so one callback
 * serves all rows.
 */
class ItemLinksAdapter(private val onItemClick: (ItemLinksItem) -> Unit) : RecyclerView.Adapter<ItemLinksAdapter.ItemLinksViewHolder>() {

    private val items = mutableListOf<ItemLinksItem>()

    fun submitItems(newItems: List<ItemLinksItem>) {
        // The copy keeps the previous rows for ItemDiff, since items is cleared and refilled
        // before the diff runs.
        val oldList = items.toList()
        items.clear()
        items.addAll(newItems)

        DiffUtil.calculateDiff(ItemDiff(oldList, newItems)).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemLinksViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_links_row, parent, false)
        return ItemLinksViewHolder((view))
    }

    override fun onBindViewHolder(holder: ItemLinksViewHolder, position: Int) {
        holder.update(items[position], onItemClick)
    }

    class ItemLinksViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val description: TextView = v.findViewById(R.id.description)

        fun update(item: ItemLinksItem, onItemClick: (ItemLinksItem) -> Unit) {
            description.text = item.description
            // The listener is set again on every bind, so a recycled row reports the entry it now
            // shows, not one it showed before.
            itemView.setOnClickListener { onItemClick(item) }
        }
    }

    class ItemDiff(
            private val oldList: List<ItemLinksItem>,
            private val newList: List<ItemLinksItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldList[oldItemPosition] == newList[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Contents are compared as toString text, and this is only asked for pairs already
            // judged the same item.
            return oldList[oldItemPosition].toString() == newList[newItemPosition].toString()
        }
    }

}
