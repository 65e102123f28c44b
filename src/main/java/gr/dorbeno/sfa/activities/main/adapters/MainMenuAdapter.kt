/*
 * Lists main-menu entries of two kinds, Header and Command, in a RecyclerView and forwards taps on
 * enabled entries to the listener given to the constructor. The ListAdapter's Diff treats two
 * entries as the same item only when they share both kind and id, then compares them with equals
 * to find content changes. Each holder keeps the entry it last bound, and its click handler, set
 * once in init, reads that field, so it acts on whatever entry the row shows at tap time.
 */
package gr.dorbeno.sfa.activities.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.MainMenuItem

class MainMenuAdapter(private val clickListener: (MainMenuItem) -> Unit) :
        ListAdapter<MainMenuItem, MainMenuAdapter.MainMenuItemViewHolder>(Diff()) {

    inner class MainMenuItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var item: MainMenuItem? = null
        private val icon: ImageView = view.findViewById(R.id.list_item_main_icon)
        private val title: TextView = view.findViewById(R.id.list_item_main_title)
        private val background: View = view.findViewById(R.id.list_item_main_background)

        init {
            view.setOnClickListener {
                item?.let {
                    // Taps on disabled entries are dropped here. The row itself stays clickable,
                    // and update does not change how it looks based on enabled.
                    if (it.enabled) {
                        this@MainMenuAdapter.clickListener(it)
                    }
                }
            }
        }

        fun update(item: MainMenuItem) {
            this.item = item
            when (item) {
                is MainMenuItem.Header -> {
                    this.background.visibility = View.VISIBLE
                    this.title.text = item.title
                    // A header with no icon resource gets the transparent colour instead, which
                    // also clears any icon left over from a recycled row.
                    this.icon.setImageResource(item.iconRes ?: android.R.color.transparent)
                    this.icon.visibility = View.VISIBLE
                }
                is MainMenuItem.Command -> {
                    this.background.visibility = View.GONE
                    this.title.text = item.title
                    // INVISIBLE, unlike GONE, still reserves the icon's space in the layout.
                    this.icon.visibility = View.INVISIBLE
                }
            }
        }
    }

    class Diff : DiffUtil.ItemCallback<MainMenuItem>() {
        override fun areItemsTheSame(oldItem: MainMenuItem, newItem: MainMenuItem): Boolean {
            // A Header and a Command with equal ids count as different items, so an entry that
            // switches kind is shown as a removal plus an insertion rather than an in-place
            // change.
            return (oldItem is MainMenuItem.Header && newItem is MainMenuItem.Header && oldItem.id == newItem.id) ||
                    (oldItem is MainMenuItem.Command && newItem is MainMenuItem.Command && oldItem.id == newItem.id)
        }

        override fun areContentsTheSame(oldItem: MainMenuItem, newItem: MainMenuItem): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainMenuItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_main, parent, false)
        return MainMenuItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: MainMenuItemViewHolder, position: Int) {
        holder.update(getItem(position))
    }
}
