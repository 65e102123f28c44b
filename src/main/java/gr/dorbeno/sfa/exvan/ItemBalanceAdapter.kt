/*
 * Shows a list of item balances in a RecyclerView, one row per entry. Each row is inflated into a
 * holder that looks up its code, quantity and description text views once. Binding then fills
 * those views from the entry at the bound position.
 */
package gr.dorbeno.sfa.exvan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R

class ItemBalanceAdapter(val items: List<ItemBalance>) :
        RecyclerView.Adapter<ItemBalanceAdapter.ItemBalanceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemBalanceAdapter.ItemBalanceViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_item_balance, parent, false)

        return ItemBalanceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemBalanceAdapter.ItemBalanceViewHolder, position: Int) {
        holder.update(items[position])
    }

    class ItemBalanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val code: TextView = view.findViewById(R.id.item_balance_code)
        val balance: TextView = view.findViewById(R.id.item_balance_quantity)
        val description: TextView = view.findViewById(R.id.item_balance_description)

        fun update(itemBalance: ItemBalance) {
            code.text = itemBalance.code
            balance.text = itemBalance.balance.toString()
            description.text = itemBalance.description.toString()
        }
    }
}
