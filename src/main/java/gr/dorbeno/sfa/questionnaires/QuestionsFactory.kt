/*
 * Picks and builds the card view that displays a question, based on the question's answer type.
 */
package gr.dorbeno.sfa.questionnaires

import android.content.Context

import gr.dorbeno.sfa.questionnaires.views.BooleanCardView
import gr.dorbeno.sfa.questionnaires.views.ComboCardView
import gr.dorbeno.sfa.questionnaires.views.DateTimeCardView
import gr.dorbeno.sfa.questionnaires.views.NumericCardView
import gr.dorbeno.sfa.questionnaires.views.QuestionCardView
import gr.dorbeno.sfa.questionnaires.views.TextCardView

class QuestionsFactory {

    companion object {

        /**
         * Returns null when context is null or when the type has no view, as with NONE.
         */
        fun createQuestionView(context: Context?, question: QuestionDBInfo): QuestionCardView? {
            if (context != null) {
                var questionView: QuestionCardView? = null
                when (question.type) {
                    QuestionType.TEXT -> {
                        questionView = TextCardView(context, question)
                    }
                    // TEXT2 gets the same TextCardView as TEXT, so the two types look the same on
                    // screen.
                    QuestionType.TEXT2 -> {
                        questionView = TextCardView(context, question)
                    }
                    QuestionType.BOOLEAN -> {
                        questionView = BooleanCardView(context, question)
                    }
                    QuestionType.NUMERIC -> {
                        questionView = NumericCardView(context, question)
                    }
                    QuestionType.DATETIME -> {
                        questionView = DateTimeCardView(context, question)
                    }
                    // ComboCardView is built from a question whose options were already loaded by
                    // QuestionDBInfo.
                    QuestionType.COMBO -> {
                        questionView = ComboCardView(context, question)
                    }
                    else -> { }
                }
                // This is still null when the type matched no branch, so callers must handle a
                // null view.
                return questionView
            }
            return  null
        }
    }
}
