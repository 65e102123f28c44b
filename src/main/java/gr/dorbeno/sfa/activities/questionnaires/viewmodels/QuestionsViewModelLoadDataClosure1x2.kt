package gr.dorbeno.sfa.activities.questionnaires.viewmodels

/** Builds the answer values as one line each. */
internal class QuestionsViewModelLoadDataClosure1x2(private val answers: Map<String, Any?>) : () -> String {
    /**
     * Joins entries in the map's iteration order, one value per line; an empty map gives an empty
     * string.
     */
    override operator fun invoke() =
        answers.entries.joinToString("\n", transform = AnswerEntryText)
}
