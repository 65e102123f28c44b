package gr.dorbeno.sfa.questionnaires

/**
 * Provides the message of the throwable, or an empty string.
 */
internal class QuestionnaireManagerGetLastValueFromActivityHistoryTableClosure2(private val throwable: Throwable) : (() -> String) {
    override fun invoke(): String {
        // A throwable without a message yields an empty string, never null.
        return throwable.message ?: ""
    }
}
