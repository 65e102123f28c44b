/*
 * Passes the per-document amounts and the precision straight to updateLinesWithDocs and adds no
 * logic of its own.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.documents.collection.CollectionManager
import java.math.BigDecimal

internal fun UpdateOpenDocumentLines(
    collectionManager: CollectionManager, docs: Map<String, BigDecimal>, decimalPrecision: Int
) {
    collectionManager.updateLinesWithDocs(docs, decimalPrecision)
}
