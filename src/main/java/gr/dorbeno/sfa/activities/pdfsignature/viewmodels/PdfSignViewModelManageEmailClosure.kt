package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

/**
 * Lazy message naming the signed PDF path attached to an email.
 */
internal class PdfSignViewModelManageEmailClosure(
    private val signedPDFPath: String,
) : Function0<String> {
    override fun invoke() = "Email attach: $signedPDFPath"
}
