/*
 * Bundles open-document lines with a list of OpenDocumentPaymentData values.
 */
package gr.dorbeno.sfa.data.repos.entities

data class OpenDocumentLoadData(
    val lines: List<OpenDocumentLineData>,
    val values: List<OpenDocumentPaymentData>
)
