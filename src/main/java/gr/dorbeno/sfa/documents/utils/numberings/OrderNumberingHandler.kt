/*
 * Supplies the order-document SQL for DocNumberingHandler, reading numbering state through
 * DocTypeNumberings and DocTypes, and storing the advanced number once a document is saved.
 */
package gr.dorbeno.sfa.documents.utils.numberings

import android.database.DatabaseUtils

class OrderNumberingHandler : DocNumberingHandler() {

    override fun getNumberingInfoQuery(
            docType: String,
            numberingId: String?,
            companyId: String,
            companySiteId: String): String {
        // Aliases match the columns loadNumberingInfo reads. submitsTaxInfo takes the doc type
        // numbering value when positive, else the doc type value when positive, else 0; for
        // example 0 and 2 give 2.
        return "" +
                "SELECT dt.Code docCode, ifNull(n.DisplayCode,'') numCode, ifNull(n.CurrentNumber,0) number, dtn.DocTypeNumberingId id, n.NumberingId numID " +
                ", n.usage usage " +
                ", CASE WHEN ifNull(dtn.SubmitsTaxInfo, 0) > 0 THEN dtn.SubmitsTaxInfo " +
                "WHEN ifNull(dt.SubmitsTaxInfo, 0) > 0 THEN dt.SubmitsTaxInfo " +
                "ELSE 0 END " +
                "submitsTaxInfo \n" +
                "FROM Numberings n\n" +
                "INNER JOIN DocTypeNumberings dtn ON dtn.NumberingId=n.NumberingId and dtn.CompanyId = n.CompanyId\n" +
                "INNER JOIN DocTypes dt ON dt.DocTypeId=dtn.DocTypeId\n" +
                "WHERE n.CompanyId=" + DatabaseUtils.sqlEscapeString(companyId) + "\n" +
                "   AND n.CompanySiteId=" + DatabaseUtils.sqlEscapeString(companySiteId) + "\n" +
                "   AND dtn.DocTypeId=" + DatabaseUtils.sqlEscapeString(docType) + "\n" +
                "   AND n.NumberingId=" + DatabaseUtils.sqlEscapeString(numberingId.toString())
    }

    override fun updateNumberingNumberQuery(numberingInfo: NumberingInfo): String {
        // nextNumberToUse already equals the stored number plus one, so a CurrentNumber of 41
        // loads as 42 and this writes 42.
        return "UPDATE Numberings set CurrentNumber=" + numberingInfo.nextNumberToUse + "  where NumberingId=" + DatabaseUtils.sqlEscapeString(numberingInfo.numberingID.toString())
    }
}
