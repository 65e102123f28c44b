/*
 * Shows a multi-select question as a group of chips, one per option, and reports the option value
 * whenever a chip's checked state changes. Chips are rebuilt only when the bound question id
 * changes, so rebinding the same question only refreshes the checked and enabled state from the
 * answer list. Each chip's tag holds its option value, and update uses the tag to match chips to
 * the answer.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.Question
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer

/**
 * [QuestionViewHolder] implementation for [Question.MultiSelect]
 */
class MultiSelectQuestionViewHolder private constructor(itemView: View, listener: (String, Any?) -> Unit) :
        QuestionViewHolder(itemView, listener) {

    /**
     * Question Data Field Title view.
     */
    private val title: TextView

    /**
     * Question Data Field Group view.
     */
    private val group: ChipGroup
    private val required: TextView

    override fun update(data: QuestionWithAnswer) {
        // Rebuilding only on a new id keeps the existing chips and their listeners across rebinds
        // of the same question.
        if (data.question.id != questionId) {
            questionId = data.question.id
            title.text = data.question.title
            group.removeAllViews()
            val inflater = LayoutInflater.from(itemView.context)
            (data.question as? Question.MultiSelect)?.let {
                for (option in it.options) {
                    val chip = inflater.inflate(R.layout.list_item_question_select_answer, group, false) as Chip
                    chip.tag = option.value
                    // Every chip comes from the same layout, so each one gets a fresh id to keep
                    // ids distinct within the group.
                    chip.id = View.generateViewId()
                    chip.text = option.title
                    // Checking and unchecking both report the same option value, so the event
                    // signals a toggle, not the new checked state.
                    chip.setOnCheckedChangeListener { _, _ -> eventTriggered(data.question.id, option.value) }
                    group.addView(chip)
                }
            }
        }

        // A non-List answer, null included, leaves every chip unchecked; for an answer of [a, c],
        // only the chips tagged a and c end up checked.
        val list = data.answer as? List<*> ?: emptyList<Any?>()
        for (index in 0 until group.childCount) {
            val chip = group.getChildAt(index) as? Chip
            if (chip != null) {
                // Chips without a String tag are skipped, so neither their enabled nor their
                // checked state is updated.
                val value = chip.tag as? String
                if (value != null) {
                    chip.isEnabled = !data.question.readOnly
                    withNoListener { chip.isChecked = list.contains(value) }
                }
            }
        }

        required.visibility = if (!data.question.required) View.GONE else View.VISIBLE
    }

    companion object {

        fun newInstance(parent: ViewGroup, listener: (String, Any?) -> Unit): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_question_multi_select, parent, false)
            return MultiSelectQuestionViewHolder(view, listener)
        }
    }

    /**
     * Instantiates a new View holder.
     *
     * @param itemView the item view
     */
    init {
        title = itemView.findViewById(R.id.question_multi_select_title)
        group = itemView.findViewById(R.id.question_multi_select_group)
        required = itemView.findViewById(R.id.question_multi_select_required)
    }
}
