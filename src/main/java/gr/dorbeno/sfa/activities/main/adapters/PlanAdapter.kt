/*
 * Shows plans in a RecyclerView through a plain Adapter that owns its own item list rather than a
 * ListAdapter. submit replaces that list and runs DiffUtil on the calling thread so that only the
 * changes are dispatched, matching plans by assignmentId and comparing contents with equals. Each
 * holder keeps the plan it last bound, and its click handler routes through itemClicked to the
 * listener that setOnItemClickListener last stored. Until a listener is set, taps do nothing.
 */
package gr.dorbeno.sfa.activities.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.Plan

class PlanAdapter : RecyclerView.Adapter<PlanAdapter.PlanViewHolder>() {
    inner class PlanViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: Plan? = null
        private val description: TextView = view.findViewById(R.id.conplan_agenda_day_item)

        init {
            view.setOnClickListener {
                item?.let {
                    this@PlanAdapter.itemClicked(it)
                }
            }
        }

        fun update(plan: Plan) {
            this.item = plan
            description.text = plan.description
        }
    }

    private class PlanDiff(val oldList: List<Plan>, val newList: List<Plan>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Plans with the same assignmentId count as one row, so edits to their other fields
            // show as an in-place change.
            return oldList[oldItemPosition].assignmentId == newList[newItemPosition].assignmentId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    private val items: MutableList<Plan>

    /**
     * This is null until setOnItemClickListener is called, and a later call replaces the earlier
     * listener.
     */
    private var listener: ((Plan) -> Unit)? = null

    init {
        this.items = mutableListOf()
    }

    internal fun itemClicked(item: Plan) {
        listener?.let {
            it(item)
        }
    }

    fun setOnItemClickListener(listener: (Plan) -> Unit) {
        this.listener = listener
    }

    fun submit(list: List<Plan>) {
        // Snapshot the current items so the diff compares against the previous state
        val oldList = this.items.toList()
        // The items must be replaced before dispatching, because the notify calls make the
        // RecyclerView read getItemCount and bind rows from the new list.
        this.items.clear()
        this.items.addAll(list)
        // For example, going from old [A, B] to new [B, C], keyed by assignmentId, removes A at
        // position 0 and inserts C. B is kept and is redrawn only if it differs by equals.
        DiffUtil.calculateDiff(PlanDiff(oldList, list)).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = this.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_constant_plan, parent, false)
        return PlanViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        holder.update(this.items[position])
    }

}
