/*
 * Turns a list of open-document results into collection lines on the manager. With no line type,
 * results are grouped by line id; each group's category entry gives a total and a label, and the
 * per-document amounts of all groups are merged and passed to UpdateOpenDocumentLines. With a
 * type, results not yet tied to a line feed one new line through CollectOpenDocumentLineUpdate.
 * Category names are looked up on the calling context, and results are applied on the main
 * dispatcher.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsResult
import gr.dorbeno.sfa.utils.nullWhenBlank

import java.math.BigDecimal

import kotlinx.coroutines.withContext

internal class CollectOpenDocumentResultCoroutine(
    private val viewModel: DocumentViewModel,
    private val type: FinDocumentLine.EType?,
    private val results: List<OpenDocumentsResult>,
    private val manager: CollectionManager,
    private val decimals: Int,
    private val connected: Boolean
) {
    suspend operator fun invoke() {
        try {
            when (type) {
                null -> {
                    // Results sharing a lineId form one group, in order of first appearance.
                    val withLineId = results.groupBy { it.lineId }

                    // Per line id: total value, "category|name" label and the non-category values by id
                    val converted = withLineId.map { (id, docs) ->
                        val totalItem = docs.firstOrNull { doc -> doc.category }
                        // A group with no category entry totals zero and gets a null name.
                        val totalValue = totalItem?.value ?: BigDecimal.ZERO
                        val category = totalItem?.id.nullWhenBlank()
                        val raw = viewModel.repo.getCategoryName(category).getOrThrow
                        // For category "C1" with name "Cash" this gives "C1|Cash"; a null name
                        // gives "C1|".
                        val name = if (category != null) "$category|${raw ?: ""}" else null
                        val items =
                            docs.filterNot { doc -> doc.category }.associate { it.id to it.value }
                        id to Triple(totalValue, name, items)
                    }.toMap()

                    withContext(viewModel.dispatchers.main) { applyCategoryTotals(converted) }
                }

                else -> {
                    // Only results with a blank lineId that are not category entries count as
                    // chosen documents.
                    val items =
                        results.filter { it.lineId.isBlank() && !it.category }
                            .associate { it.id to it.value }

                    // The category entry is searched across all results, whatever their lineId.
                    val totalItem = results.firstOrNull { it.category }

                    val totalValue = totalItem?.value ?: BigDecimal.ZERO
                    val category = totalItem?.id
                    val name = viewModel.repo.getCategoryName(category).getOrThrow
                    withContext(viewModel.dispatchers.main) {
                        applyOpenDocumentResults(totalValue, category, name, items)
                    }
                }
            }
        } finally {
            // In the finally block, so it runs even if a lookup or apply step throws.
            if (connected) {
                manager.setHasConnectedForOpenDocs()
            }
            viewModel.setLoading(false)
        }
    }

    /**
     * Existing lines: the amounts paid per document replace the old ones in the lines that pay
     * them, and those lines take their new totals.
     */
    private fun applyCategoryTotals(converted: Map<String, Triple<BigDecimal, String?, Map<String, BigDecimal>>>) {
        // If two groups hold the same document id, the later group's amount wins.
        val docs = converted.values.flatMap { it.third.entries }.associate { it.key to it.value }
        UpdateOpenDocumentLines(manager, docs, decimals)
    }

    /**
     * A new line of the given type: it pays the category total when a category was picked,
     * otherwise the sum of the chosen documents.
     */
    private fun applyOpenDocumentResults(totalValue: BigDecimal, category: String?, name: String?, items: Map<String, BigDecimal>) {
        val lineType = type ?: return
        // Example: with no category and items 10.00 and 5.50 the line pays 15.50; with a category
        // it pays totalValue whatever the items sum to.
        val value = if (category != null) totalValue else items.values.fold(BigDecimal.ZERO, BigDecimal::add)
        CollectOpenDocumentLineUpdate(manager, lineType, decimals, value, category, name, items)
    }
}
