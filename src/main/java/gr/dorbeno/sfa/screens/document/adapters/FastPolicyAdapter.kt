/*
 * Displays FastPolicy rows in a RecyclerView, showing scenario, rule, priority and order, an
 * outline for the viewed policy and a radio icon for the applied one. submit replaces the whole
 * list, and DiffUtil works out the row changes by matching rows on id. Row taps go to policyView,
 * and apply-button taps go to policySelect.
 */
package gr.dorbeno.sfa.screens.document.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.document.model.FastPolicy
import gr.dorbeno.sfa.utils.getAttrColor

class FastPolicyAdapter(context: Context, private val policyView: (FastPolicy) -> Unit, private val policySelect: (FastPolicy) -> Unit) : RecyclerView.Adapter<FastPolicyAdapter.FastPolicyViewHolder>() {
    private val data = mutableListOf<FastPolicy>()

    /**
     * Resolved once from the theme at construction and used as the stroke colour of viewed rows.
     */
    private val border: Int = context.getAttrColor(R.attr.colorOnBackground)


    fun submit(listItems: List<FastPolicy>) {
        // The old contents are copied before clearing because the diff compares the old and new
        // lists; data already holds the new items when the updates dispatch and rows rebind.
        val list = data.toList()
        data.clear()
        data.addAll(listItems)
        DiffUtil.calculateDiff(FastPolicyDiff(list, listItems)).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FastPolicyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_fast_policy, parent, false)
        return FastPolicyViewHolder(view)
    }

    override fun onBindViewHolder(holder: FastPolicyViewHolder, position: Int) {
        holder.update(data[position])
    }

    inner class FastPolicyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val scenario = view.findViewById<TextView>(R.id.fast_policy_line_scenario)
        private val rule = view.findViewById<TextView>(R.id.fast_policy_line_rule)
        private val priority = view.findViewById<TextView>(R.id.fast_policy_line_priority)
        private val order = view.findViewById<TextView>(R.id.fast_policy_line_order)
        private val apply = view.findViewById<MaterialButton>(R.id.fast_policy_line_apply)
        /**
         * Each holder owns its own drawable, so stroke changes in update affect only this row.
         */
        private val background by lazy {
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
            }
        }

        init {
            view.background = background
        }

        var policy: FastPolicy? = null

        init {
            // The listeners read policy at click time, so they act on the item bound last; before
            // the first bind, clicks do nothing.
            apply.setOnClickListener { policy?.let { policySelect(it) } }
            view.setOnClickListener { policy?.let { policyView(it) } }
        }

        fun update(fastPolicy: FastPolicy) {
            policy = fastPolicy
            scenario.text = fastPolicy.scenario
            rule.text = fastPolicy.rule
            priority.text = fastPolicy.priority.toString()
            order.text = fastPolicy.order.toString()
            // The stroke is reset explicitly for items that are not being viewed because recycled
            // holders could otherwise keep an earlier outline.
            if (fastPolicy.viewing) {
                background.setStroke(2, border)
            } else {
                background.setStroke(0, Color.TRANSPARENT)
            }
            apply.setIconResource(if (fastPolicy.apply) R.drawable.ic_radio_checked else R.drawable.ic_radio_unchecked)
        }
    }

    class FastPolicyDiff(val oldList: List<FastPolicy>, val newList: List<FastPolicy>) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // The same id means the same row, so changed fields show as an update rather than a
            // removal and insertion.
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Uses FastPolicy's equals; rows whose items compare unequal are rebound.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
