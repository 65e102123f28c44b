package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

internal class PdfSignViewModelSaveBodyClosure(
    private val signedPDFPath: String,
) : Function0<String> {
    override fun invoke() = "FilePathExtracted@@1 = $signedPDFPath"
}
