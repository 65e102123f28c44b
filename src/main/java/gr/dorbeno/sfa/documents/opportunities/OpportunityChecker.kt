package gr.dorbeno.sfa.documents.opportunities

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentChecker
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.store.Store

/**
 * Validates Opportunity document data.
 *
 * - [hasPossibleWinDate]: verifies the PossibleWinDate field (if present) is parseable as a date.
 * - [hasValidPossibleWinDate]: verifies the win date and the finish date are not before the start date.
 * - [hasInvalidStatus]: verifies the StatusClassId field contains a valid integer.
 * - [hasBlankItemDescription]: checks whether any stored line has a blank item description.
 */
@Suppress("unused")
class OpportunityChecker : DocumentChecker() {
    /**
     * Parses timestamps with seconds and no zone, such as 2020-01-31T14:05:00.
     */
    private val formatter = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    override fun hasLines(store: Store?): Boolean {
        return !(store == null || store.getStoredItems(true) == null || store.getStoredItems(true).isEmpty())
    }

    /**
     * A missing PossibleWinDate is accepted, and only a present value that fails to parse yields
     * false.
     */
    fun hasPossibleWinDate(data: CursorRow): Boolean {
        return try {
            formatter.parse(
                data["PossibleWinDate"]?.toString() ?: return true
            )
            true
        } catch (t: Throwable) {
            false
        }

    }

    fun hasValidPossibleWinDate(data: CursorRow): Boolean {
        return try {
            val winDate = formatter.parse(
                data["PossibleWinDate"]?.toString() ?: return true
            ).time
            val startDate = formatter.parse(
                data["StartDate"].toString()
            ).time
            val finishDate = formatter.parse(
                data["FinishDate"].toString()
            ).time
            // Equal dates pass, so a win date on the start date itself is accepted.
            winDate >= startDate && finishDate >= startDate
        } catch (e: Exception) {
            false
        }
    }

    fun hasInvalidStatus(data: CursorRow): Boolean {
        return try {
            // Both a missing value and a non-integer value such as "3.5" count as an invalid
            // status.
            val status = data["StatusClassId"]?.toString()?.toIntOrNull()
            status == null
        } catch (e: Exception) {
            false
        }
    }

    fun hasBlankItemDescription(store: Store?): Boolean{
        var flag = false
        // A null store or null item list leaves the flag false, and a missing description counts
        // as blank.
        store?.getStoredItems(true)?.forEach { item ->
            if((item.data["ItemDescription"]?.toString()?:"").isBlank()){
                flag = true
            }
        }
        return flag
    }
}
