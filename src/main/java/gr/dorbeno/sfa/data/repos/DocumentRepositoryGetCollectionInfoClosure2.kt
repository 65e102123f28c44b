/*
 * Builds the auto-receipt collection data for a document by running a fixed chain of queries
 * against the given Database and packing the results into one CollectionData. The payment term
 * decides first whether anything else is looked up: a blank term, a missing term row or a term
 * without auto-receipt all end early with CollectionData(""). Then the document type supplies the
 * financial document type and entry kind, the document's header line supplies value and status,
 * and some entry kinds also get refund details. Values pass between steps only through local
 * variables, so the order of the queries matters.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.repos.entities.CollectionData
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.utils.withIn
import java.math.BigDecimal

/**
 * Holds the lookup keys and implements the suspend function type, so an instance can be passed
 * wherever a (Database) -> Result<CollectionData> is expected.
 */
internal class DocumentRepositoryGetCollectionInfoClosure2(
    private val paymentTerm: String,
    private val docType: String,
    private val companyId: String,
    private val documentId: String,
    private val collectionId: String
) : suspend (Database) -> Result<CollectionData> {

    override suspend fun invoke(database: Database): Result<CollectionData> {
        // A blank term short-circuits before any query runs.
        if (paymentTerm.isBlank()) return Result.success(CollectionData(""))
        // Check payment term to see if autoreceipt is setup
        var isAutoRcpt = 0
        var autoFundAccount: String? = null
        var autoFundAccountDesc: String? = null
        var autoFundAccountStatus: Int? = null
        var creditCardId: String? = null
        var creditCardDescription: String? = null
        val qPaymentTerm =
            "SELECT pt.IsAutoReceipt ,pt.AutoReceiptFuAcID , fa.Description , fa.status, cc.CreditCardId , cc.Description CreditCardDescription "  +
                    "FROM PaymentTerms pt " +
                    " LEFT JOIN FundAccounts fa ON pt.AutoReceiptFuAcID = fa.FundAccountId " +
                    " LEFT JOIN CreditCards cc ON fa.CrCaId = cc.CreditCardId " +
                    " WHERE pt.PaymentTermId = ?"
        // Only a failed query is an error; a term with no matching row still returns success with
        // empty data.
        val curPaymentTerm = database.query(qPaymentTerm, arrayOf(paymentTerm)).getOrNull() ?:
        return Result.failure("Could not load payment term information")
        curPaymentTerm.use {
            if (it.moveToFirst()) {
                // A missing flag counts as 0, and only the value 1 continues; for example 2
                // returns empty data.
                isAutoRcpt = it.optInt(0)?:0
                if (isAutoRcpt == 1) {
                    autoFundAccount = it.getString(1)
                    autoFundAccountDesc = it.getString(2)
                    // A missing account status becomes 0, which later fails the status 4 check for
                    // refund details.
                    autoFundAccountStatus = it.optInt(3)?: 0
                    creditCardId = it.optString("CreditCardId")
                    creditCardDescription = it.optString("CreditCardDescription")
                } else return Result.success(CollectionData(""))
            } else return Result.success(CollectionData(""))
        }
        // End check for autoreceipt
        // Get the document entry kind
        val qDocType = "SELECT dt.FinDocTypeId , dt.EntryKind " +
                "   FROM DocTypes dt " +
                "    LEFT JOIN Companies sys on sys.isSystem= 1 " +
                "    WHERE dt.DocTypeId=? AND (dt.CompanyId=? or sys.CompanyId = dt.CompanyId)"
        var finDocTypeId = ""
        var entryKind = 0
        // The type may belong to the given company or to the system company; only the first row is
        // read, and with no row finDocTypeId stays blank.
        val curDocType = database.query(qDocType, arrayOf(docType, companyId)).getOrNull()
            ?: return Result.failure("Could not load document type")
        curDocType.use {
            if (it.moveToFirst()) {
                finDocTypeId = it.optString("FinDocTypeId")?:""
                entryKind = it.optInt("EntryKind")?: 0
            }
        }
        // If no financial document type is found return empty collection data.
        if (finDocTypeId.isBlank()) return Result.success(CollectionData(finDocTypeId))
        // Check whether the financial document type exists for the company
        val qIsRcptScreen = "SELECT count(*) FROM FinDocTypes fdt" +
                    " LEFT JOIN Companies sys on sys.IsSystem = 1" +
                    " WHERE fdt.FinDocTypeId = ? AND (fdt.CompanyId=? OR sys.CompanyId = fdt.CompanyId)"
        // Unlike the other lookups, a failed query here is not fatal: isReceiptScreen simply stays
        // false.
        val curIsRcptScreen = database.query(qIsRcptScreen, arrayOf(finDocTypeId, companyId)).getOrNull()
        var isReceiptScreen = false
        if (curIsRcptScreen != null) {
            curIsRcptScreen.use {
                if (it.moveToFirst()) {
                    // The count is defaulted to 0 before comparing, so a null count gives false.
                    isReceiptScreen = it.optInt(0)?:0 > 0
                }
            }
        }
        //
        // find the financial document of the document,
        //   falling back to the collection id when the document is not found
        //
        val qUnfinDoc = "SELECT FinDocumentId FROM Documents WHERE DocumentId = ?"
        var finDocId : String? = null
        val curUnfinDoc = database.query(qUnfinDoc, arrayOf(documentId)).getOrNull()
            ?: return Result.failure("Could not load document data")
        curUnfinDoc.use {
            if (it.moveToFirst()) {
                finDocId =  it.getString("FinDocumentId")
            } else {
                // A document row whose FinDocumentId is null leaves finDocId null, which skips the
                // header lookup below.
                finDocId = collectionId
            }
        }
        //
        // find header value
        //
        var docValue: BigDecimal? = null
        var status : Int ?= null
        if (!finDocId.isNullOrBlank()) {
            val fdhForAmount =
                "SELECT fdl.TotalValue as val , fd.RecordStatus status  " +
                        " FROM FinDocuments fd" +
                        " JOIN FinDocumentLines fdl ON fd.FinDocumentId = fdl.FinDocumentId" +
                        " WHERE IsHeader = 1 AND  fdl.FinDocumentId = ?"
            // A failed query or a missing header line leaves docValue and status null rather than
            // failing.
            val curValue = database.query(fdhForAmount, arrayOf(finDocId.orEmpty())).getOrNull()
            curValue?.use {
                if (it.moveToFirst()) {
                    // The value is read as text and parsed, so non-numeric text yields a null
                    // value.
                    docValue =  it.optString("val")?.toBigDecimalOrNull()
                    // A header row with no status gives -1, while no header row at all leaves
                    // null.
                    status = it.optInt("status")?: -1
                }
            }
        }
        var refundId : String ? = null
        var posProvider: Int ? = null
        var webProvider: Boolean? = null
        // Runs only when both hold; for example entry kind 6 with account status 4 queries, while
        // status 0 skips it.
        if (withIn(entryKind, arrayOf(22, 24, 6, 7)) && autoFundAccountStatus == 4) {
            // select the refund details of the related credit line
            val qCCORefundId =
                "SELECT fdl.RefundId refundId, fdl.POSProvider as provider, fdl.WebProvider as isWeb FROM Documents " +
                        " d  LEFT JOIN EntriesRelations er ON d.DocumentId = er.FromDocumentId " +
                        " LEFT JOIN FinDocumentLines fdl on fdl.FinDocumentId = d.FinDocumentId AND fdl.EntityType = " + FinDocumentLine.EType.Credit.value +
                        "  WHERE er.ToDocumentId= ?"
            // Looks at credit lines of documents related to this one through EntriesRelations,
            // where this document is the target; only the first row is used.
            val curCCORefundId = database.query(qCCORefundId, arrayOf(documentId)).getOrNull()
            curCCORefundId?.use {
                if (it.moveToFirst()) {
                    refundId = it.optString("refundId")
                    posProvider =  it.optInt("provider")
                    // A null or any other value maps to null.
                    webProvider = when (it.optInt("isWeb")) {
                        1 -> true
                        0 -> false
                        else -> null
                    }
                }
            }
        }
        // Arguments are positional, so their order must match the CollectionData constructor.
        return Result.success(CollectionData(finDocTypeId, finDocId, docValue, autoFundAccount, autoFundAccountDesc, autoFundAccountStatus, isReceiptScreen, entryKind,refundId,posProvider,webProvider,status,creditCardId,creditCardDescription))
    }
}
