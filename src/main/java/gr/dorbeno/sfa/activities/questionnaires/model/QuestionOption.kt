/*
 * Pairs a display title with a stored value, and has no map constructor.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

data class QuestionOption (
    val title : String,
    val value : String

) {
}
