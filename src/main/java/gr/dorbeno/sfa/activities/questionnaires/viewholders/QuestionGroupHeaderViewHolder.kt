/*
 * Shows a question group's title as a plain header row with no answer input, so it is built
 * without a listener.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer

class QuestionGroupHeaderViewHolder(view: View) : QuestionViewHolder(view, null) {

    /**
     * Only the title is bound; if the inflated root is not a TextView, the safe cast gives null
     * and nothing is set.
     */
    override fun update(data: QuestionWithAnswer) {
        (itemView as? TextView)?.text = data.question.title
    }

    companion object {
        fun newInstance(parent: ViewGroup): QuestionGroupHeaderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_question_group_header, parent, false)

            return QuestionGroupHeaderViewHolder(view)
        }
    }
}
