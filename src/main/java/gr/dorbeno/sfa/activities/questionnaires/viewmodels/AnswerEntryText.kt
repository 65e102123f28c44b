package gr.dorbeno.sfa.activities.questionnaires.viewmodels

/** Maps an answer entry to the text of its value. */
internal object AnswerEntryText : (Map.Entry<String, Any?>) -> CharSequence {
    /**
     * Uses toString so any stored answer type, numbers included, becomes text.
     */
    override operator fun invoke(it: Map.Entry<String, Any?>) = it.value.toString()
}
