package gr.dorbeno.sfa.activities.questionnaires.viewmodels

import gr.dorbeno.sfa.activities.questionnaires.model.QuestionOptionData

/** Maps a selected option to its value text. */
internal object QuestionsViewModelGetDatabaseAnswerClosure4 : (QuestionOptionData) -> CharSequence {
    /**
     * Returns the option's value unchanged, so a null-free value is assumed by the non-null return
     * type.
     */
    override operator fun invoke(it: QuestionOptionData): CharSequence = it.value
}
