package gr.dorbeno.sfa.activities.questionnaires.model

/**
 * Questionnaire State
 */
data class QuestionnaireState(
        val questions: List<QuestionWithAnswer> = emptyList()
)
