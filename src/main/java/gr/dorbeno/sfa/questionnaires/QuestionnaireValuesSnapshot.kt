/*
 * Collects a questionnaire's answers by key so that two snapshots can be compared value by value.
 */
package gr.dorbeno.sfa.questionnaires

class QuestionnaireValuesSnapshot {

    var questionnaireID: String? = null
    val answers = HashMap<String, Any?>()

    fun putAnswerValue(answerKey: String, answerValue: Any?) {
        answers[answerKey] = answerValue
    }

    override fun equals(other: Any?): Boolean {
        if (other is QuestionnaireValuesSnapshot) {
            if (this.questionnaireID != other.questionnaireID) { return false}
            if (this.answers.size != other.answers.size) { return false }

            for (key in answers.keys) {
                // A key missing from the other snapshot reads as null there, so it fails this
                // check only when this snapshot's value is non-null.
                if (this.answers[key] != other.answers[key]) { return false }
            }
            return true
        } else {
            return false
        }
    }
}
