/*
 * Lazy log-message supplier naming the path of the final signed PDF.
 */
package gr.dorbeno.sfa.activities.pdfsignature.repos

internal class PDFRepositoryInsertImgToPDFClosure(
    private val finalFilePDFPath: String,
) : Function0<String> {
    override fun invoke() = "Final signed pdf = $finalFilePDFPath"
}
