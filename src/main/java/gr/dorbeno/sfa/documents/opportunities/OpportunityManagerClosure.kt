/*
 * Serves as a location callback that ignores both the location and the error it receives.
 */
package gr.dorbeno.sfa.documents.opportunities

import android.location.Location

/**
 * No-operation location callback.
 */
internal object OpportunityManagerClosure : (Location?, Exception?) -> Unit {
    override fun invoke(location: Location?, e: Exception?) {}
}
