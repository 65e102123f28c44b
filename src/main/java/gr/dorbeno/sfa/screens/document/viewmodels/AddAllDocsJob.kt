/*
 * Builds one collection line from all open documents the repository returns for the selected
 * customer, optionally narrowed to the selected site. It reads the widget values, fetches remote
 * data once per manager, totals the residuals, adds the line on the main dispatcher, reports any
 * failure, and always clears loading in the finally block.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.utils.sumByBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.withContext

internal suspend fun DocumentViewModel.addAllDocsJob(
    collectionManager: CollectionManager, siteOnly: Boolean, decimalPrecision: Int, eType: FinDocumentLine.EType
) {
    collectionManager.saveTemp()
    try {
        val customerCode = collectionManager.getWidgetValue("customer")
            ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση του κωδικού πελάτη"))

        // When siteOnly is false, null is passed as the site code.
        val siteCode = if (siteOnly) {
            collectionManager.getWidgetValue("site")
                ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση του κωδικού πελάτη"))
        } else null

        val docType = collectionManager.getWidgetValue("docType")
            ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση του τύπου παραστατικού"))

        // Fetch the open documents from the server only once per manager
        if (!collectionManager.hasLoadedOpenDocs) {
            repo.loadRemoteData(docType, customerCode, null).getOrThrow
            collectionManager.setHasLoadedOpenDocs()
        }

        val docs = repo.loadOpenDocumentsFor(customerCode, siteCode, decimalPrecision).getOrThrow
        // mapOf keeps the last pair for a repeated tradeId, so [("A",10),("A",5)] becomes {"A"=5}.
        val map: Map<String, BigDecimal> = mapOf(*docs.map { it.tradeId to it.residual }.toTypedArray())
        if (map.isEmpty()) {
            throw Throwable(getString("Δεν βρέθηκαν ανοικτά παραστατικά για το συγκεκριμένο πελάτη"))
        }
        // The residuals are totalled and rounded HALF_UP to decimalPrecision.
        val sum = map.values.sumByBigDecimal(decimalPrecision, RoundingMode.HALF_UP) { it }
        withContext(dispatchers.main) {
            // The call runs on the main dispatcher, with null id and name.
            collectionManager.addLineWithDocs(eType, decimalPrecision, sum, null, null, map)
        }
    } catch (e: Throwable) {
        reportError(e)
    } finally {
        setLoading(false)
    }
}
