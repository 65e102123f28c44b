/*
 * Models loaded report content as HTML text, error HTML, or a PDF held as an Android Bitmap.
 */
package gr.dorbeno.sfa.activities.reports.model

import android.graphics.Bitmap

sealed class ReportContent {
    data class Html(val data: String) : ReportContent()
    data class Error(val errorHtml: String) : ReportContent()
    data class Pdf(val data: Bitmap) : ReportContent()
}
