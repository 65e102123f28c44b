/*
 * Binds a boolean question to a switch and a required marker, and reports each change of the
 * switch, with the bound question id, through eventTriggered. update clears questionId before it
 * touches the switch and sets it again afterwards. This keeps the listener registered in init
 * silent while a stale checked state is cleared, and lets it report again once the new question is
 * bound.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer

/**
 * [QuestionViewHolder] implementation for boolean questions
 */
class BooleanQuestionViewHolder private constructor(itemView: View, listener: (String, Any?) -> Unit) :
        QuestionViewHolder(itemView, listener) {

    /**
     * Question Data Field.
     */
    private val switch: SwitchCompat
    private val required: TextView

    init {
        switch = itemView.findViewById(R.id.question_boolean)
        required = itemView.findViewById(R.id.question_boolean_required)

        // The listener reports only while questionId is set, and update nulls it to mute the
        // listener during the reset.
        switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            questionId?.let { eventTriggered(it, isChecked) }
        }
    }

    override fun update(data: QuestionWithAnswer) {
        required.visibility = if (data.question.required) View.VISIBLE else View.GONE
        questionId = null
        if (data.answer !is Boolean && switch.isChecked) {
            switch.isChecked = false
        }
        questionId = data.question.id
        switch.isEnabled = !data.question.readOnly
        switch.text = data.question.title
        val answer = data.answer

        // Any non-Boolean answer, including null, was shown unchecked above, without reporting an
        // answer.
        if (answer is Boolean) {
            // Writing only on a difference avoids a redundant event. When the value does differ,
            // the listener fires and reports the answer already held, so a true answer on an
            // unchecked switch reports true.
            if (switch.isChecked != answer) {
                switch.isChecked = answer
            }
        }
    }

    companion object {

        fun newInstance(parent: ViewGroup, listener: (String, Any?) -> Unit): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_question_boolean, parent, false)
            return BooleanQuestionViewHolder(view, listener)
        }
    }
}
