/*
 * Lists ConstantPlan descriptions in a RecyclerView and turns a tap on a row into a call to the
 * listener with that row's ConstantPlan. setData swaps in the whole list and redraws every row.
 * Each holder reads its adapter position at click time, so taps still reach the right row after
 * the list changes.
 */
package gr.dorbeno.sfa.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.main.model.ConstantPlan

class ConstantPlanAdapter : RecyclerView.Adapter<ConstantPlanAdapter.PlanViewHolder>() {

    /**
     * Null until setOnItemClickListener is called, so taps before then do nothing.
     */
    private var listener: ((ConstantPlan) -> Unit)? = null
    private val items = mutableListOf<ConstantPlan>()

    fun setOnItemClickListener(listener: (ConstantPlan) -> Unit) {
        this.listener = listener
    }

    fun setData(list: List<ConstantPlan>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        return PlanViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_constant_plan, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        holder.mPlanItem.text = items[position].description
    }

    internal fun itemClicked(position: Int) {
        listener?.invoke(items[position])
    }

    inner class PlanViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val mPlanItem: TextView = v.findViewById(R.id.conplan_agenda_day_item)

        init {
            v.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION (-1) means the row is pending removal or a data change, so the tap
                // is dropped instead of indexing items with -1.
                if (position != RecyclerView.NO_POSITION) itemClicked(position)
            }
        }
    }
}
