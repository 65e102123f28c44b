/*
 * Shows a list of ItemAttributesItem entries in a RecyclerView, one row per entry with its
 * description and value. Callers give a whole new list to submitItems, which swaps the adapter's
 * own list and has DiffUtil dispatch the insert, remove, move and change events that ItemDiff
 * works out between a snapshot of the old list and the new one.
 */
package gr.dorbeno.sfa.activities.items.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.items.models.ItemAttributesItem

class ItemAttributesAdapter : RecyclerView.Adapter<ItemAttributesAdapter.ItemAttributesViewHolder>() {

    private val items = mutableListOf<ItemAttributesItem>()

    fun submitItems(newItems: List<ItemAttributesItem>) {
        // The snapshot is needed because items is cleared next, and ItemDiff must still see the
        // previous rows to compute the change events.
        val oldList = items.toList()
        items.clear()
        items.addAll(newItems)

        // calculateDiff runs on the calling thread, so a long list costs time there before the
        // RecyclerView is notified.
        DiffUtil.calculateDiff(ItemDiff(oldList, newItems)).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAttributesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spec_row, parent, false)
        return ItemAttributesViewHolder((view))
    }

    override fun onBindViewHolder(holder: ItemAttributesViewHolder, position: Int) {
        holder.update(items[position])
    }

    class ItemAttributesViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val spec: TextView = v.findViewById(R.id.tvSpec)
        private val value: TextView = v.findViewById(R.id.tvValue)

        fun update(item: ItemAttributesItem) {
            spec.text = item.description
            value.text = item.value
        }
    }

    class ItemDiff(
            private val oldList: List<ItemAttributesItem>,
            private val newList: List<ItemAttributesItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldList[oldItemPosition] == newList[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Contents are compared through their toString text, and this is only asked for pairs
            // already judged to be the same item.
            return oldList[oldItemPosition].toString() == newList[newItemPosition].toString()
        }
    }

}
