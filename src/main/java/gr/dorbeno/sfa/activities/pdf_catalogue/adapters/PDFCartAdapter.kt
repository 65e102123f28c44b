/*
 * Shows cart items in a RecyclerView and passes delete taps back to the owner. submit replaces the
 * adapter's own list copy and lets DiffUtil work out and dispatch the row changes. Each view
 * holder keeps the item it last bound, so its delete button hands that item to the listener given
 * to the constructor.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.pdf_catalogue.models.CartItem
import gr.dorbeno.sfa.modules.translations.Localization

class PDFCartAdapter(private val deleteListener: (CartItem) -> Unit) : RecyclerView.Adapter<PDFCartAdapter.CartItemViewHolder>() {
    private class DiffCalc(val old : List<CartItem>, val new: List<CartItem>) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        /**
         * Rows match when the item id and all three attributes are equal, so one item with
         * different attributes gets separate rows. areContentsTheSame then compares every field
         * through data class equality.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition].itemId == new[newItemPosition].itemId &&
                old[oldItemPosition].attr1 == new[newItemPosition].attr1 &&
                old[oldItemPosition].attr2 == new[newItemPosition].attr2 &&
                old[oldItemPosition].attr3 == new[newItemPosition].attr3
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition] == new[newItemPosition]
    }

    private val items = mutableListOf<CartItem>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_pdf_cart_item, parent, false)
        return CartItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: CartItemViewHolder, position: Int) {
        holder.update(items[position])
    }

    override fun getItemCount() = items.size

    fun submit(items: List<CartItem>) {
        // The copy must be taken before clearing, because the diff needs the old contents while
        // items already holds the new ones.
        val old = this.items.toList()
        this.items.clear()
        this.items.addAll(items)
        DiffUtil.calculateDiff(DiffCalc(old, items)).dispatchUpdatesTo(this)
    }

    inner class CartItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val description: TextView = view.findViewById(R.id.description)
        private val quantity: TextView = view.findViewById(R.id.quantity)
        private val price: TextView = view.findViewById(R.id.price)
        private val delete: Button = view.findViewById(R.id.delete)
        /**
         * This is null until the first update, so a tap before binding does nothing.
         */
        var item : CartItem? = null

        init {
            delete.setOnClickListener {
                item?.let{ deleteListener(it) }
            }
        }

        fun update(cartItem: CartItem) {
            item = cartItem
            description.text = cartItem.description
            // Double's toString keeps the fraction, so quantity 2 with unit "kg" shows as "2.0
            // kg".
            quantity.text = "${cartItem.quantity} ${cartItem.unit}"
            price.text = cartItem.price.toString()
            delete.contentDescription = Localization.translate("Ακύρωση")
        }
    }
}
