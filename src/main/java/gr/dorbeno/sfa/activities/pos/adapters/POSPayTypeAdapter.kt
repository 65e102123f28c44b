/*
 * Shows every POSPaymentType as a tappable text row and keeps at most one of them selected. A tap
 * reaches typeSelected through the view holder, which toggles the selection, asks RecyclerView to
 * rebind the old and new rows so their colours change, and then calls the listener. clearSelected
 * resets the selection from outside without calling the listener.
 */
package gr.dorbeno.sfa.activities.pos.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.pos.model.POSPaymentType
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.getAttrColor

class POSPayTypeAdapter(private val translator: Translator,
                        private val selectionChangeListener: () -> Unit) : RecyclerView.Adapter<POSPayTypeAdapter.TypeViewHolder>() {
    /**
     * A fixed list in enum declaration order, so a row's position is its index in this list.
     */
    private val types = POSPaymentType.values().toList()

    var selected: POSPaymentType? = null
        private set

    fun clearSelected() {
        if (selected != null) {
            val index = types.indexOf(selected)

            selected = null
            if (index != -1) {
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_provider, parent, false)

        return TypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        // The holder recolours itself based on whether this row equals the current selection.
        holder.update(types[position], types[position] == selected)
    }

    override fun getItemCount(): Int = types.size

    inner class TypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text = view as TextView
        /**
         * Stays null until the first bind, so a tap before binding does nothing.
         */
        var type: POSPaymentType? = null

        init {
            view.setOnClickListener {
                type?.let { typeSelected(it) }
            }
        }

        fun update(type: POSPaymentType, selected: Boolean) {
            this.type = type

            // The enum's label text is used as the translation key.
            text.text = translator.translate(type.toString())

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

    /**
     * Example: with Card selected at index 0, tapping IRIS gives oldIndex 0 and newIndex 1,
     * selects IRIS and rebinds both rows. Tapping IRIS again clears the selection and rebinds row
     * 1.
     */
    private fun typeSelected(type: POSPaymentType) {
        val oldIndex = selected?.let { types.indexOf(it) } ?: -1
        val newIndex = types.indexOf(type)

        selected = if (type == selected) null else type

        if (newIndex != -1) {
            notifyItemChanged(newIndex)
        }

        if (oldIndex != -1) {
            notifyItemChanged(oldIndex)
        }

        selectionChangeListener()
    }
}
