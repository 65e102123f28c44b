/*
 * Renders a stock balance listing in a RecyclerView where each row is a Company, a CompanySite or
 * a Warehouse, and the kind decides its style, indentation and which columns show. submitItems
 * replaces the held list and lets DiffUtil dispatch the updates, matching rows by id and redrawing
 * a matched row when the two entries are not equal. One view holder type serves every kind and
 * restyles itself on each bind.
 */
package gr.dorbeno.sfa.activities.items.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.items.models.ItemBalanceItem

class ItemBalanceAdapter : RecyclerView.Adapter<ItemBalanceAdapter.ItemBalanceViewHolder>() {

    private val items = mutableListOf<ItemBalanceItem>()

    fun submitItems(newItems: List<ItemBalanceItem>) {
        // The old contents are copied before clearing, since ItemDiff compares them with newItems
        // after items already holds the new rows.
        val oldList = items.toList()
        items.clear()
        items.addAll(newItems)

        DiffUtil.calculateDiff(ItemDiff(oldList, newItems)).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemBalanceViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_item_balance, parent, false)
        return ItemBalanceViewHolder((view))
    }

    override fun onBindViewHolder(holder: ItemBalanceViewHolder, position: Int) {
        holder.update(items[position])

    }

    /**
     * The same holder is reused for all three kinds, so any view property one kind changes has to
     * be set again by the others.
     */
    class ItemBalanceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val name: TextView = v.findViewById(R.id.item_balance_name)
        private val balance1: TextView = v.findViewById(R.id.item_balance_1)
        private val balance2: TextView = v.findViewById(R.id.item_balance_2)
        private val balance3: TextView = v.findViewById(R.id.item_balance_3)
        private val balanceChecked: TextView = v.findViewById(R.id.item_balance_check)

        /**
         * Each branch sets the typeface and all four column visibilities, because a recycled
         * holder keeps whatever the previous row set; a Company row hides the balance columns
         * rather than clearing their text.
         */
        fun update(item: ItemBalanceItem) {
            when (item) {
                is ItemBalanceItem.Company -> {
                    // Passing the current typeface keeps its family and asks for the bold style.
                    name.setTypeface(name.typeface, Typeface.BOLD)
                    name.text = item.name
                    balance1.visibility = View.GONE
                    balance2.visibility = View.GONE
                    balance3.visibility = View.GONE
                    balanceChecked.visibility = View.GONE

                }
                is ItemBalanceItem.CompanySite -> {
                    name.setTypeface(name.typeface, Typeface.BOLD)
                    // prependIndent adds four spaces by default, to every line of the name, so
                    // "Athens" shows as "    Athens" beneath its company.
                    name.text = item.name.prependIndent()
                    balance1.text = item.mu1
                    balance2.text = item.mu2
                    balance3.text = item.mu3
                    balanceChecked.text = item.muCheck
                    balance1.visibility = View.VISIBLE
                    balance2.visibility = View.VISIBLE
                    balance3.visibility = View.VISIBLE
                    balanceChecked.visibility = View.VISIBLE

                }
                is ItemBalanceItem.Warehouse -> {
                    name.setTypeface(name.typeface, Typeface.NORMAL)
                    // Applying the indent twice gives eight spaces, placing a warehouse one level
                    // below its site, e.g. "Main" becomes "        Main".
                    name.text = item.name.prependIndent().prependIndent()
                    balance1.text = item.balance1
                    balance2.text = item.balance2
                    balance3.text = item.balance3
                    balanceChecked.text = item.checkBalance
                    balance1.visibility = View.VISIBLE
                    balance2.visibility = View.VISIBLE
                    balance3.visibility = View.VISIBLE
                    balanceChecked.visibility = View.VISIBLE

                }
            }
        }
    }


    class ItemDiff(
        private val oldList: List<ItemBalanceItem>,
        private val newList: List<ItemBalanceItem>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ) = (oldList[oldItemPosition].id == newList[newItemPosition].id)

        override fun areContentsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ) = oldList[oldItemPosition] == newList[newItemPosition]

    }
}
