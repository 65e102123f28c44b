/*
 * Shows a replaceable list of POSType entries by description and keeps at most one selected.
 * setProviders swaps the list, drops the selection and lets DiffUtil, through ProviderDiff, work
 * out which rows to insert, remove, move or rebind. Taps go through typeSelected, which toggles
 * the selection and rebinds the affected rows. Both paths end by calling the listener, so the
 * owner can read selected again.
 */
package gr.dorbeno.sfa.activities.pos.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.pos.model.POSType
import gr.dorbeno.sfa.utils.getAttrColor

class POSTypeAdapter(private val selectionChangeListener: () -> Unit) : RecyclerView.Adapter<POSTypeAdapter.TypeViewHolder>() {
    private val providers = mutableListOf<POSType>()

    var selected: POSType? = null
        private set

    fun setProviders(newList: List<POSType>) {
        // The old list is copied before the in-place clear below, because the diff needs the old
        // contents and providers is about to change.
        val oldList = providers.toList()
        val oldSelected = selected

        with(providers) {
            clear()
            addAll(newList)
        }

        // Every replacement clears the selection, even when the chosen entry is still in the new
        // list.
        selected = null

        // The diff runs on this thread and issues the notify calls itself, so no full refresh is
        // needed.
        DiffUtil
                .calculateDiff(ProviderDiff(oldList, providers, oldSelected, selected))
                .dispatchUpdatesTo(this)

        selectionChangeListener()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_provider, parent, false)

        return TypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        holder.update(providers[position], providers[position] == selected)
    }

    override fun getItemCount(): Int = providers.size

    inner class TypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Because of this cast, the root of list_item_provider must be a TextView, or creating a
         * holder throws.
         */
        val text = view as TextView
        var type: POSType? = null

        init {
            view.setOnClickListener {
                type?.let { typeSelected(it) }
            }
        }

        fun update(type: POSType, selected: Boolean) {
            this.type = type

            text.text = type.description

            text.context.let {
                if (selected) {
                    text.setTextColor(it.getAttrColor(R.attr.colorOnPrimary))
                    text.setBackgroundColor(it.getAttrColor(R.attr.colorPrimary))
                } else {
                    text.setTextColor(it.getAttrColor(R.attr.colorOnBackground))
                    text.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    private fun typeSelected(type: POSType) {
        val oldIndex = selected?.let { providers.indexOf(it) } ?: -1
        val newIndex = providers.indexOf(type)

        // Tapping the selected row again deselects it; when both indices are equal, that row is
        // simply rebound twice.
        selected = if (type == selected) null else type

        if (newIndex != -1) {
            notifyItemChanged(newIndex)
        }

        if (oldIndex != -1) {
            notifyItemChanged(oldIndex)
        }

        selectionChangeListener()
    }

    class ProviderDiff(private val oldList: List<POSType>,
                       private val newList: List<POSType>,
                       private val oldSelected: POSType?,
                       private val newSelected: POSType?) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Rows are matched by equals, so two equal entries cannot be told apart.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition] == newList[newItemPosition]

        /**
         * Example: X was selected and setProviders leaves newSelected null. X's old state matches
         * oldSelected but its new state misses newSelected, so the check fails and X is rebound
         * without its highlight.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            // Unchanged only if the item is equal and its selection state did not change
            return oldItem == newItem && ((oldItem == oldSelected && newItem == newSelected) ||
                    (oldItem != oldSelected && newItem != newSelected))
        }
    }
}
