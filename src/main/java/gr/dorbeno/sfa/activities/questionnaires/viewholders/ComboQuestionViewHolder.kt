/*
 * Shows a single-select question as a ChipGroup with one chip per option. Each chip's check change
 * calls eventTriggered with the question id and that option's value. update rebuilds chips only
 * when a different question is bound, then on every call refreshes enabled and checked state from
 * the answer. Instances come from newInstance.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionOption
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.activities.questionnaires.model.Question
import gr.dorbeno.sfa.utils.log.LogCat

class ComboQuestionViewHolder private constructor(view: View, listener: (questionId: String, answer: Any?) -> Unit) : QuestionViewHolder(view, listener) {
    private val title: TextView = view.findViewById(R.id.question_combo_title)
    private val group: ChipGroup = view.findViewById(R.id.question_combo_group)

    override fun update(data: QuestionWithAnswer) {
        val question = data.question
        val answer = data.answer
        val readOnly = question.readOnly
        LogCat.log { "updating ${question.id} with $answer" }
        // For the same question id the existing chips are kept, and only their state is refreshed
        // below.
        if (question.id != questionId) {
            questionId = question.id
            title.text = question.title
            group.removeAllViews()
            val inflater = LayoutInflater.from(itemView.context)
            (question as? Question.SingleSelect)?.options.orEmpty().forEach {
                val chip: Chip = inflater.inflate(R.layout.list_item_question_combo_answer, group, false) as Chip
                // The tagged option is what the sync loop reads back to match a chip to the
                // answer.
                chip.setTag(it)
                chip.id = View.generateViewId()
                chip.text = it.title
                // Fires on both checking and unchecking and always sends this option's value, not
                // the new checked state.
                chip.setOnCheckedChangeListener { _, _ -> eventTriggered(question.id, it.value) }
                group.addView(chip)
            }
        }

        // A null answer is compared as an empty string; any other answer is compared by its
        // toString.
        val selectedValue = answer?.toString() ?: ""

        // Runs on every update, including rebuilds, so readOnly and selection follow the current
        // data; children that aren't chips or lack an option tag are skipped.
        for (i in 0 until group.childCount) {
            (group.getChildAt(i) as? Chip?)?.let { chip ->
                val option = chip.tag as? QuestionOption? ?: return@let
                chip.isEnabled = !readOnly
                withNoListener {
                    chip.isChecked = selectedValue == option.value
                }
            }
        }
    }

    companion object {
        fun newInstance(parent: ViewGroup, listener: (questionId: String, answer: Any?) -> Unit): QuestionViewHolder = ComboQuestionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_question_combo, parent, false), listener)
    }
}
