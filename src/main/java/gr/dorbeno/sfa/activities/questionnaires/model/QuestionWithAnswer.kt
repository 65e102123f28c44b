/*
 * Pairs a Question with its answer, which is untyped and may be null.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

data class QuestionWithAnswer(
    val question: Question,
    val answer: Any?
)
