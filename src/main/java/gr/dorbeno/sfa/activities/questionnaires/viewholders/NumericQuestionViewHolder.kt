/*
 * Shows a numeric question as a text field with a hint and a required marker, and reports the
 * field's text for the bound question whenever the field's focus changes. update rewrites the text
 * only when it differs from the answer, so an edit in progress is not replaced by the same value.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.utils.log.LogCat

/**
 * [QuestionViewHolder] implementation for numeric questions
 */
class NumericQuestionViewHolder private constructor(itemView: View, listener: (String, Any?) -> Unit) :
        QuestionViewHolder(itemView, listener) {
    /**
     * Question Data Field Title view.
     */
    private val til: TextInputLayout
    private val text: TextInputEditText
    private val required: TextView

    override fun update(data: QuestionWithAnswer) {
        // A non-String answer, null included, is shown as an empty field.
        val answer = data.answer as? String ?: ""

        this.questionId = data.question.id
        til.hint = data.question.title
        text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val old = text.text?.toString() ?: ""

        // Skipping an equal value keeps setText from resetting the cursor while the user types.
        if (old != answer) { text.setText(answer) }
        text.isEnabled = !data.question.readOnly
        required.visibility = if (data.question.required) View.VISIBLE else View.GONE
    }

    companion object {
        fun newInstance(parent: ViewGroup, listener: (String, Any?) -> Unit): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_question_numeric, parent, false)
            return NumericQuestionViewHolder(view, listener)
        }
    }

    init {
        til = itemView.findViewById(R.id.question_numeric_title)
        text = itemView.findViewById(R.id.question_numeric_data)
        required = itemView.findViewById(R.id.question_numeric_required)
        // This fires on gaining and on losing focus alike and sends the current text each time, so
        // leaving a field that holds 12.5 reports 12.5. Nothing is sent before update sets
        // questionId.
        text.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            val qid = this.questionId
            if (null != qid) {
                val newText = text.text?.toString()
                LogCat.log { "QuestionData $qid new text $newText" }
                eventTriggered(qid, newText)
            }
        }
    }
}
