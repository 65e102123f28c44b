/*
 * Passes a collection line and its per-document amounts unchanged to addLineWithDocs, keeping the
 * caller's id and name, and switches no dispatcher, unlike addAllDocsJob.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import java.math.BigDecimal

internal fun CollectOpenDocumentLineUpdate(
    collectionManager: CollectionManager,
    eType: FinDocumentLine.EType,
    decimalPrecision: Int, value: BigDecimal,
    id: String?,
    name: String?,
    docs: Map<String, BigDecimal>
) {
    collectionManager.addLineWithDocs(eType, decimalPrecision, value, id, name, docs)
}
