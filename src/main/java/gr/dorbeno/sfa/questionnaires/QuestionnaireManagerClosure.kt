package gr.dorbeno.sfa.questionnaires

import android.location.Location

/**
 * Location callback that ignores the result.
 */
internal object QuestionnaireManagerClosure : ((Location?, Exception?) -> Unit) {
    /**
     * Both the location and the error are dropped, so a failure here never surfaces.
     */
    override fun invoke(location: Location?, error: Exception?) {
    }
}
