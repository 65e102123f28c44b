/*
 * Supplies the collection-document SQL that DocNumberingHandler runs: a select over Numberings
 * joined to FinDocTypeNumberings and FinDocTypes that loads the numbering state, and an update
 * that stores the next number after a document is saved.
 */
package gr.dorbeno.sfa.documents.utils.numberings

import android.database.DatabaseUtils

class CollectionNumberingHandler() : DocNumberingHandler() {
    override fun getNumberingInfoQuery(docType: String, numberingId: String?, companyId: String, companySiteId: String): String {
        // Column aliases must match the names loadNumberingInfo reads; submitsTaxInfo is always 0
        // here, and a null CurrentNumber reads as 0, so the first number is 1.
        return " SELECT fdt.Code docCode, ifNull(n.DisplayCode,'') numCode, ifnull(n.CurrentNumber,0) number, fdtn.FinDocTypeNumberingId id, n.NumberingId numID, n.usage usage, 0  submitsTaxInfo \n" +
                "FROM Numberings n INNER JOIN FinDocTypeNumberings fdtn ON fdtn.NumberingId=n.NumberingId and fdtn.CompanyId = n.CompanyId INNER JOIN FinDocTypes fdt ON fdt.FinDocTypeId=fdtn.FinDocTypeId and fdt.CompanyId = n.CompanyId " +
                "WHERE n.CompanyId=" + DatabaseUtils.sqlEscapeString(companyId) + "\n" +
                "   AND n.CompanySiteId=" + DatabaseUtils.sqlEscapeString(companySiteId) + "\n" +
                "   AND fdtn.FinDocTypeId=" + DatabaseUtils.sqlEscapeString(docType) + "\n" +
                "   AND n.NumberingId=" + DatabaseUtils.sqlEscapeString(numberingId.toString())
    }

    override fun updateNumberingNumberQuery(numberingInfo: NumberingInfo): String {
        return "UPDATE Numberings set CurrentNumber=" + numberingInfo.nextNumberToUse + "  where NumberingId=" + DatabaseUtils.sqlEscapeString(numberingInfo.numberingID.toString())
    }
}
