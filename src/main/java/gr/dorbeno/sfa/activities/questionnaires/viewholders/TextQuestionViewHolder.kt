/*
 * Shows a free-text question in an input field whose hint is the question title. Update writes the
 * stored answer into the field only when it differs, and the focus listener set up at construction
 * reports the field's current text under the bound question id. Because questionId is null until
 * the first update, focus events before binding report nothing.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.utils.log.LogCat

class TextQuestionViewHolder private constructor(
    view: View,
    listener: (questionId: String, value: Any?) -> Unit
) : QuestionViewHolder(view, listener) {
    private val til: TextInputLayout = itemView.findViewById(R.id.question_text_title)
    private val text: TextInputEditText = itemView.findViewById(R.id.question_text_data)
    private val required: TextView = itemView.findViewById(R.id.question_text_required)

    init {
        // Runs both when the field gains and when it loses focus, sending the whole current text
        // each time.
        text.setOnFocusChangeListener { _, _ ->
            questionId?.let {
                val newText: String? = text.text?.toString()
                LogCat.log { "QuestionData $it new text $newText" }
                eventTriggered(it, newText)
            }
        }
    }

    override fun update(data: QuestionWithAnswer) {
        // A missing or non-String answer shows as an empty field.
        val answer = data.answer as? String ?: ""
        questionId = data.question.id
        til.hint = data.question.title
        val currentText = text.text?.toString() ?: ""
        // Skipping setText when the text is already equal keeps the user's cursor and current
        // input in place on a rebind.
        if (currentText != answer) {
            text.setText(answer)
        }
        // Read-only questions disable the field, so it can't be edited.
        text.isEnabled = !data.question.readOnly
        required.visibility = if (data.question.required) View.VISIBLE else View.GONE
    }

    companion object {
        fun newInstance(
            parent: ViewGroup,
            listener: (questionId: String, value: Any?) -> Unit
        ): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_question_text, parent, false)

            return TextQuestionViewHolder(view, listener)
        }
    }
}
