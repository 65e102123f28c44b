package gr.dorbeno.sfa.documents.utils.numberings

import android.database.sqlite.SQLiteDatabase

import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.utils.errors.ErrorReporter

/**
 * Class that manages calculation for document codes
 */
abstract class DocNumberingHandler() {

    private var lastNumberingInfo: NumberingInfo? = null
    private var calculated = false

    /**
     * Company Id. When set, it is used instead of the one passed to the numbering queries
     */
    var companyId: String? = null
    /**
     * Company Site Id. When set, it is used instead of the one passed to the numbering queries
     */
    var companySiteId: String? = null

    fun getNumberingInfo(docType: String,
                         companyId: String,
                         companySiteId: String,
                         numberingId: String?): NumberingInfo? =
            getNumberingInfo(null, docType, companyId, companySiteId, numberingId)

    fun getNumberingInfo(database: SQLiteDatabase?,
                         docType: String,
                         companyId: String,
                         companySiteId: String,
                         numberingId: String?): NumberingInfo? =
            getNumberingInfo(database, docType, companyId, companySiteId, numberingId, null)

    fun getNumberingInfo(db: SQLiteDatabase? = null,
                         docType: String,
                         companyId: String,
                         companySiteId: String,
                         numberingId: String?,
                         fixedRefCode: String? = null): NumberingInfo? {
        // Returns the cached info when loading is skipped, and null when loading fails.
        loadNumberingInfo(db, docType, companyId, companySiteId, numberingId, fixedRefCode)
        return lastNumberingInfo
    }

    fun incrementNumbering(database: SQLiteDatabase,
                           docType: String,
                           companyId: String,
                           companySiteId: String,
                           numberingId: String?): Boolean =
            incrementNumbering(database, docType, companyId, companySiteId, numberingId, null)

    /**
     * Stores the next number of the loaded numbering. Call this after saving a doc.
     * Nothing is stored when a fixed reference code is given and the numbering usage is 1.
     */
    fun incrementNumbering(db: SQLiteDatabase,
                           docType: String,
                           companyId: String,
                           companySiteId: String,
                           numberingId: String?,
                           fixedRefCode: String? = null): Boolean {
        if (!calculated || lastNumberingInfo != null) {
            loadNumberingInfo(db, docType, companyId, companySiteId, numberingId, fixedRefCode)
        }

        if (lastNumberingInfo != null) {
            // With a fixed reference code and usage 1, the counter is not advanced, yet the call
            // still reports success.
            if (fixedRefCode != null && lastNumberingInfo!!.usage == 1) {
                return true
            }

            // Runs on the caller's db with no reread, so two handlers saving concurrently can
            // write the same number.
            db.execSQL(updateNumberingNumberQuery(lastNumberingInfo!!))
            lastNumberingInfo = null
            calculated = false
            return true
        }

        // False only when no info could be loaded.
        return false
    }

    private fun loadNumberingInfo(db: SQLiteDatabase?,
                                  docType: String,
                                  companyId: String,
                                  companySiteId: String,
                                  numberingId: String?,
                                  fixedRefCode: String?) {
        // Reuses the cached info only for the same key and a non-zero usage. A usage of 0, which
        // is also the default when no row was read, forces a reload.
        if (lastNumberingInfo != null
                && lastNumberingInfo!!.docType == docType
                && lastNumberingInfo!!.companyId == companyId
                && lastNumberingInfo!!.companySiteID == companySiteId
                && lastNumberingInfo!!.numberingID == numberingId
                && lastNumberingInfo!!.fixedRefCode == fixedRefCode
                && lastNumberingInfo!!.usage != 0) {
            return
        }

        // even if we have exception we do not retry
        calculated = true

        try {
            // use the internal company and companySite if set, otherwise the provided ones
            val companyIdToUse = this.companyId ?: companyId
            val companySiteIdToUse = this.companySiteId ?: companySiteId
            val query = getNumberingInfoQuery(docType, numberingId, companyIdToUse, companySiteIdToUse)

            val result = SingleLineQueryResult()
            if (db != null) {
                // Both paths read the same seven aliases, which every subclass query has to
                // return.
                result.executeQueryWithOpenedDB(db, query, "docCode", "numCode", "number", "id", "numID", "usage", "submitsTaxInfo")
            } else {
                result.executeQuery(query, "docCode", "numCode", "number", "id", "numID", "usage", "submitsTaxInfo")
            }

            val docTypeNumberingID = result.getString("id", "-")
            val numberingID = result.getString("numID", null)
            val docTypeCode = result.getString("docCode", "*")
            val numberingDisplayCode = result.getString("numCode", "*")
            // The stored number is the last one used, so a CurrentNumber of 41 gives 42. A missing
            // row also gives 1.
            val nextDocNumber = result.getInt("number", 0) + 1
            val usage = result.getInt("usage", 0)
            val submitsTaxInfo = result.getInt("submitsTaxInfo", 0)
            lastNumberingInfo = NumberingInfo(companyIdToUse, docType, docTypeNumberingID, companySiteIdToUse, numberingID, usage, docTypeCode, numberingDisplayCode, nextDocNumber, fixedRefCode, submitsTaxInfo)
        } catch (err: Exception) {
            lastNumberingInfo = null
            ErrorReporter.reportError(err)
        }

    }

    protected abstract fun getNumberingInfoQuery(docType: String,
                                                 numberingId: String?,
                                                 companyId: String,
                                                 companySiteId: String): String

    protected abstract fun updateNumberingNumberQuery(numberingInfo: NumberingInfo): String
}
