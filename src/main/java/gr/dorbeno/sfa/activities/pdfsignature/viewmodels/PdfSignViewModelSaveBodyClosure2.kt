package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

internal class PdfSignViewModelSaveBodyClosure2(
    private val signedPDFPath: String,
) : Function0<String> {
    override fun invoke() = "FilePathExtracted@@2 = $signedPDFPath"
}
