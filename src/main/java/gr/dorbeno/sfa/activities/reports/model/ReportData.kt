/*
 * Describes a report document by its id, a PDF flag, a URI and per-page sizes.
 */
package gr.dorbeno.sfa.activities.reports.model

data class ReportData(val documentId: String,
                      val pdf: Boolean,
                      val uri: String,
                      val pages: List<ReportDataPageInfo>) {

}
