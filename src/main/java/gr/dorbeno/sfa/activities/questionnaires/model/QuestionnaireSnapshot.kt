package gr.dorbeno.sfa.activities.questionnaires.model

/**
 * Keeps a snapshot of caller's parameters and the given answers
 */
data class QuestionnaireSnapshot(
        private val params: Map<String, String?>?,
        private val answers: Map<String, Any?> = emptyMap()
)
