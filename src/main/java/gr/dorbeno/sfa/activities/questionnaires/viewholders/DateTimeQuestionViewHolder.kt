/*
 * Shows a date question as a title, a button and a required marker; the button shows either the
 * formatted answer or a translated placeholder. A click reports Unit rather than a date for the
 * bound question id, so the event carries no chosen value. update rebinds every field on each
 * call.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.date.toString

import java.util.Calendar
import java.util.Date

/**
 * [QuestionViewHolder] implementation for date questions
 */
class DateTimeQuestionViewHolder private constructor(itemView: View, listener: (String, Any?) -> Unit) :
        QuestionViewHolder(itemView, listener) {

    /**
     * Title view
     */
    private val title: TextView

    /**
     * Question Data Field.
     */
    private val date: MaterialButton
    private val required: TextView

    init {
        title = itemView.findViewById(R.id.question_date_title)
        date = itemView.findViewById(R.id.question_date_data)
        required = itemView.findViewById(R.id.question_date_required)

        date.setOnClickListener {
            // No event is sent until update has set questionId.
            questionId?.let { eventTriggered(it, Unit) }
        }
    }

    override fun update(data: QuestionWithAnswer) {
        questionId =  data.question.id
        title.text = data.question.title
        date.isEnabled = !data.question.readOnly

        val answer = data.answer
        if (answer is Calendar) {
            // Only a Calendar counts as an answer. Its millis are formatted as day-month-year, so
            // the 5th of March shows as 05-03 followed by the four-digit year.
            date.text = Date(answer.timeInMillis).toString("dd-MM-yyyy")
        } else {

            // A null or any non-Calendar answer falls back to this translated placeholder text.
            date.text = Localization.translate("Επιλογή")
        }

        required.visibility = if (!data.question.required) View.GONE else View.VISIBLE
    }

    companion object {

        fun newInstance(parent: ViewGroup, listener: (String, Any?) -> Unit): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_question_date_time, parent, false)
            return DateTimeQuestionViewHolder(view, listener)
        }
    }
}
