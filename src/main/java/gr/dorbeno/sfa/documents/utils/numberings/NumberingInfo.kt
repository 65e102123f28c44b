package gr.dorbeno.sfa.documents.utils.numberings

import java.util.Locale

/**
 * Data class holding numberings information of document being  created
 */

data class NumberingInfo(
        val companyId: String,
        val docType: String,
        val docTypeNumberingID: String,
        val companySiteID: String,
        val numberingID: String? = null,
        val usage: Int = 0,
        val docTypeCode: String,
        val numberingDisplayCode: String,
        val nextNumberToUse: Int = 0,
        val fixedRefCode: String? = null,
        val submitsTaxInfo: Int = 0) {

    /**
     * Returns the full code of a document. Includes the Doctype Code, Numbering Code and the number of doc being created.
     */
    fun getCode(): String? = if (usage == 1) null else "$docTypeCode - $numberingDisplayCode - ${formattedNumber}"

    /**
     * Returns the full reference code of a doc.
     */
    fun getRefCode(): String? = fixedRefCode ?: if (usage == 1) "$docTypeCode - $numberingDisplayCode - ${formattedNumber}" else null

    /**
     * Returns the generated numbering.
     */
    fun getNumbering(): String? = if (usage == 1) null else "$numberingDisplayCode - ${formattedNumber}"

    /**
     * Returns generated number of doc.
     */
    fun getNumber(): String? = if (usage == 1) null else "${formattedNumber}"

    /**
     * Zero-padded to six digits with ASCII digits regardless of device locale, for example 42
     * becomes "000042". Values over 999999 are not truncated.
     */
    private val formattedNumber: String
        get() = String.format(Locale.ENGLISH, "%06d", nextNumberToUse)
}
