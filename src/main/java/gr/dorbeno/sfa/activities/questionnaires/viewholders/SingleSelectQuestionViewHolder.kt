/*
 * Shows a single-choice question as a group of chips, one per option, each tagged with its option
 * value. Update rebuilds the chips only when the bound question id changes, then on every call
 * syncs checked, enabled and required state to the given answer. Chip check changes made by the
 * user go to the listener; those made during binding are muted.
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

class SingleSelectQuestionViewHolder private constructor(view: View, listener: (questionId: String, value: Any?) -> Unit) :
    QuestionViewHolder(view, listener) {
    private val title: TextView = view.findViewById(R.id.question_single_select_title)
    private val group: ChipGroup = view.findViewById(R.id.question_single_select_group)
    private val required: TextView = view.findViewById(R.id.question_single_select_required)

    override fun update(data: QuestionWithAnswer) {
        // Comparing with the stored id lets a rebind of the same question keep its chips and only
        // refresh their state.
        val isNewQuestion = data.question.id != questionId
        if (isNewQuestion) {
            questionId = data.question.id
            title.text = data.question.title
            // Clears chips left from a previously bound question before adding the new options.
            group.removeAllViews()
            val inflater = LayoutInflater.from(itemView.context)
            (data.question as? Question.SingleSelect)?.options?.forEach { option ->
                val chip = inflater.inflate(R.layout.list_item_question_select_answer, group, false) as Chip
                chip.tag = option.value
                // A fresh id per chip keeps ids unique within the ChipGroup, whose checking logic
                // works by child id.
                chip.id = View.generateViewId()
                chip.text = option.title
                // Fires on any checked change of this chip, reporting this option's value and the
                // captured question id.
                chip.setOnCheckedChangeListener { _, _ ->
                    eventTriggered(data.question.id, option.value)
                }
                group.addView(chip)
            }
        }

        // A null answer becomes the empty string; a non-null answer is compared by its toString
        // against each chip's tag.
        var answer: String = data.answer?.toString() ?: ""
        //update selection ui
        for (index in 0 until group.childCount) {
            val chip = group.getChildAt(index) as? Chip
            if (chip != null) {
                // Only chips whose tag is a String take part; others keep their current state.
                val tag = chip.tag as? String
                if (tag != null) {
                    chip.isEnabled = !data.question.readOnly
                    // Muted so that setting the checked state from data does not report the same
                    // answer back to the listener.
                    withNoListener {
                        chip.isChecked = answer == tag
                    }
                }
            }
        }
        required.visibility = if (data.question.required) View.VISIBLE else View.GONE
    }

    companion object {
        fun newInstance(
            parent: ViewGroup,
            listener: (questionId: String, value: Any?) -> Unit
        ): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_question_single_select, parent, false)

            return SingleSelectQuestionViewHolder(view, listener)
        }
    }
}
