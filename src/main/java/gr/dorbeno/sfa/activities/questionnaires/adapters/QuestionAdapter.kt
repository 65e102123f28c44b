/*
 * Shows a questionnaire as a RecyclerView list and picks a view holder for each row from the
 * question's type code. Rows arrive through submitList, and the diff callback decides which rows
 * are kept, rebound or replaced. Every holder that takes answers gets the same listener, which
 * receives a String and a value, while header rows get none. onBindViewHolder only passes the row
 * to the holder's update, so a holder must redraw fully from that item.
 */
package gr.dorbeno.sfa.activities.questionnaires.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import gr.dorbeno.sfa.activities.questionnaires.model.QuestionType
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.activities.questionnaires.viewholders.BooleanQuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.DateTimeQuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.MultiSelectQuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.NumericQuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.QuestionGroupHeaderViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.QuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.SingleSelectQuestionViewHolder
import gr.dorbeno.sfa.activities.questionnaires.viewholders.TextQuestionViewHolder
import gr.dorbeno.sfa.modules.translations.Localization

class QuestionAdapter(
    private val listener: (String, Any?) -> Unit
) :
    ListAdapter<QuestionWithAnswer, QuestionViewHolder>(DiffCallback()) {
    /**
     * The question's numeric type code is also the RecyclerView view type, so onCreateViewHolder
     * switches on these same codes.
     */
    override fun getItemViewType(position: Int) = getItem(position).question.type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder = when (viewType) {
        // view type 0 marks a group header row
        0 -> QuestionGroupHeaderViewHolder.newInstance(parent)
        // Both text codes share one holder.
        QuestionType.TEXT.value, QuestionType.TEXT2.value -> TextQuestionViewHolder.newInstance(
            parent,
            listener
        )
        QuestionType.NUMERIC.value -> NumericQuestionViewHolder.newInstance(parent, listener)
        QuestionType.BOOLEAN.value -> BooleanQuestionViewHolder.newInstance(parent, listener)
        QuestionType.DATETIME.value -> DateTimeQuestionViewHolder.newInstance(parent, listener)
        QuestionType.SINGLE_SELECT.value -> SingleSelectQuestionViewHolder.newInstance(parent, listener)
        QuestionType.MULTI_SELECT.value -> MultiSelectQuestionViewHolder.newInstance(parent, listener)
        else -> throw Throwable(Localization.translate("Invalid question viewType %s", viewType.toString()))
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) = holder.update(
        getItem(position)
    )

    class DiffCallback : DiffUtil.ItemCallback<QuestionWithAnswer>() {
        // Rows match only when both id and type code agree, so a question whose type changes is
        // treated as removed and re-added and gets a fresh holder of the right kind.
        override fun areItemsTheSame(oldItem: QuestionWithAnswer, newItem: QuestionWithAnswer) =
            oldItem.question.id == newItem.question.id &&
                    oldItem.question.type == newItem.question.type

        // Compares whole items with equals, so a changed answer makes that row rebind.
        override fun areContentsTheSame(oldItem: QuestionWithAnswer, newItem: QuestionWithAnswer) =
            oldItem == newItem
    }
}
