/*
 * Names the columns of the FinDocuments table and holds one SQL statement that writes a document
 * header. Each column constant has the same text as its column, so callers can use the constants
 * both as column names and as @-parameter names when they bind values.
 */
package gr.dorbeno.sfa.documents.data

object FinDocument {
    const val FinDocumentId = "FinDocumentId"
    const val TradeEntryId = "TradeEntryId"

    const val CompanyId = "CompanyId"
    const val CompanySiteId = "CompanySiteId"
    const val FinDocumentTypeId = "FinDocumentTypeId"
    const val MediatorRoleId = "MediatorRoleId"
    const val CurrencyId = "CurrencyId"
    const val PaymentTermId = "PaymentTermId"
    const val Status = "Status"
    const val DocumentNumberingId = "DocumentNumberingId"
    const val DocumentNumber = "DocumentNumber"
    const val EftPosManage = "EftPosManage"
    const val DocumentCode = "DocumentCode"
    const val RefDocumentCode = "RefDocumentCode"
    const val InUse = "InUse"
    const val DocumentDate = "DocumentDate"
    const val Justification = "Justification"
    const val ContractId = "ContractId"
    const val Latitude = "Latitude"
    const val Longitude = "Longitude"
    const val LTotalValue = "LTotalValue"
    const val RecordStatus = "RecordStatus"
    const val Comments = "Comments"
    const val WorkShiftId = "WorkShiftId"

    const val SQL_DOC_HEADER_INSERT = "insert or replace into FinDocuments (" +
            " FinDocumentId," +
            "TradeEntryId," +
            "CompanyId," +
            "CompanySiteId," +
            "FinDocumentTypeId," +
            " MediatorRoleId," +
            "CurrencyId," +
            " Status," +
            "DocumentNumberingId," +
            "DocumentNumber," +
            "DocumentCode," +
            "RefDocumentCode," +
            "InUse," +
            " DocumentDate," +
            "Justification," +
            "ContractId," +
            "Latitude," +
            "Longitude," +
            "LTotalValue," +
            "RecordStatus," +
            "Comments," +
            "WorkShiftId," +
            "EftPosManage)" +
            " values (" +
            "@FinDocumentId," +
            "@TradeEntryId," +
            "@CompanyId," +
            "@CompanySiteId," +
            "@FinDocumentTypeId," +
            "@MediatorRoleId," +
            "@CurrencyId," +
            "@Status," +
            "@DocumentNumberingId," +
            "@DocumentNumber," +
            "@DocumentCode," +
            "@RefDocumentCode," +
            "@InUse," +
            "@DocumentDate," +
            "@Justification," +
            "@ContractId," +
            "@Latitude," +
            "@Longitude," +
            "@LTotalValue," +
            "@RecordStatus," +
            "@Comments," +
            "@WorkShiftId," +
            "@EftPosManage)"

}
