/*
 * Binds a list of DataEntity items to rows built from the platform's simple_list_item_1 layout.
 * Each row's text colour depends on whether activeChecker accepts the entity name and whether the
 * entity carries error text. Row taps go to one registered listener. The adapter reads the
 * caller's list by index and never changes it, so after editing that list the caller must call the
 * usual RecyclerView notify methods. A tap flows from the holder's click handler through
 * itemClicked to OnEntityClickListener.onEntityClick with the entity at that position.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.repos.entities.DataEntity
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.getEntityType
import gr.dorbeno.sfa.utils.getAttrColor

/**
 * activeChecker affects only the text colour; itemClicked does not consult it, so taps are
 * forwarded for every row.
 */
class EntitiesListAdapter(private val entities: ArrayList<DataEntity>,
                          private val activeChecker: (String) -> Boolean) :
        RecyclerView.Adapter<EntitiesListAdapter.DataEntityViewHolder>() {

    /**
     * Stays null until setOnEntityClickListener is called, and while it is null taps do nothing; a
     * later call replaces the earlier listener.
     */
    private var mOnEntityClickListener: OnEntityClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataEntityViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return DataEntityViewHolder(v)
    }

    override fun onBindViewHolder(holder: DataEntityViewHolder, position: Int) {
        val selectedEntity = entities[position]

        val errorText = selectedEntity.error
        val canInteract = activeChecker(selectedEntity.name)

        // The error text is appended straight after the description with no separator, so
        // description "Visit" with error " failed" ends the title with "--> Visit failed".
        val title = getEntityType(selectedEntity.name) + " --> " + selectedEntity.description + errorText
        holder.titleView.text = title

        val itemContext = holder.itemView.context

        // Active with error text uses colorError, active without it uses colorSecondary, and
        // inactive uses colorOnBackground whatever the error; every branch sets a colour, so a
        // recycled view never keeps the previous row's colour.
        if (canInteract) {
            if (errorText != "") {
                holder.titleView.setTextColor(itemContext.getAttrColor(R.attr.colorError))
            } else {
                holder.titleView.setTextColor(itemContext.getAttrColor(R.attr.colorSecondary))
            }
        } else {
            holder.titleView.setTextColor(itemContext.getAttrColor(R.attr.colorOnBackground))
        }
    }

    override fun getItemCount(): Int {
        return entities.size
    }

    internal fun itemClicked(position: Int) {
        if (mOnEntityClickListener != null) {
            mOnEntityClickListener!!.onEntityClick(entities[position])
        }
    }

    inner class DataEntityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var titleView: TextView = itemView.findViewById(android.R.id.text1)

        init {
            // layoutPosition is read when the click happens, not when the holder is created, so
            // the entity looked up matches the row's current place.
            itemView.setOnClickListener { itemClicked(layoutPosition) }
        }
    }

    fun setOnEntityClickListener(onEntityClickListener: OnEntityClickListener) {
        mOnEntityClickListener = onEntityClickListener
    }

    interface OnEntityClickListener {
        fun onEntityClick(selectedEntity: DataEntity)
    }
}
