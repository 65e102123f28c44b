/*
 * Holds a cancelling document's numbering details; formattedNumber zero-pads nextNumberToUse to
 * six ASCII digits, so 42 becomes 000042.
 */
package gr.dorbeno.sfa.service.documents.cancel

import java.util.Locale

data class CancellingDocumentNumberingData(val docType: String, val docTypeCode: String, val usage: Int, val numberingDisplayCode: String, val numberingId: String, val nextNumberToUse: Int) {

    val formattedNumber: String
        get() = String.format(Locale.ENGLISH, "%06d", nextNumberToUse)
}
