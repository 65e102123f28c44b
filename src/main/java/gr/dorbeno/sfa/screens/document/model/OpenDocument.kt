/*
 * Two row kinds for an open-documents list share one sealed base, so a single list can mix
 * category headers and document items.
 */
package gr.dorbeno.sfa.screens.document.model

sealed class OpenDocument {

    data class OpenDocumentCategory(
        val id: String,
        val expanded: Boolean = false,
        val description: String,
        val open: String,
        val payment: String,
        val remainder: String,
        val decimals: Int,
        val editable: Boolean
    ) : OpenDocument()

    /**
     * Amounts are held as strings, with decimals stored beside them as a separate count.
     */
    data class OpenDocumentItem(
        val id: String,
        val lineId: String,
        val code: String,
        val date: String,
        val value: String,
        val open: String,
        val payment: String,
        val remainder: String,
        val editable: Boolean,
        val decimals: Int,
        val site: String?,
        val hasError: Boolean
    ) : OpenDocument()
}
