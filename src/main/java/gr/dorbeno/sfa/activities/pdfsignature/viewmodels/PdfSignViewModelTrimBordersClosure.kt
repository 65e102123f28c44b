package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

/**
 * Lazy message giving a bitmap's trimmed size, for example 300 X 120 for width 300, height 120.
 */
internal class PdfSignViewModelTrimBordersClosure(
    private val newWidth: Int,
    private val newHeight: Int,
) : Function0<String> {
    override fun invoke() = "Trimmed bmp width X height = $newWidth X $newHeight"
}
