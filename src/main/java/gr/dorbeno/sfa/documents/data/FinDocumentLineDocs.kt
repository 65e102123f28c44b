/*
 * Names the columns of FinDocumentLineDocs and builds an INSERT ... SELECT. The statement links a
 * financial document line to an open reconciliation entry by copying that entry's details from
 * TradeEntryRcnclOpen.
 */
package gr.dorbeno.sfa.documents.data

object FinDocumentLineDocs {
    const val FinDocumentLineDocId = "FinDocumentLineDocId"
    const val FinDocumentLineId = "FinDocumentLineId"
    const val FinDocumentId = "FinDocumentId"
    const val TradeEntryId = "TradeEntryId"
    const val CustomerId = "CustomerId"
    const val TradeCode = "TradeCode"
    const val DueDate = "DueDate"
    const val IssDate = "IssDate"
    const val CreationDate = "CreationDate"
    const val LAmount = "LAmount"
    const val LResidual = "LResidual"
    const val Payment = "Payment"
    const val EBMARK = "EBMARK"
    const val TradeEntryRecLineId = "TradeEntryRecLineId"

    const val INSERT_QUERY =
        "INSERT OR REPLACE INTO FinDocumentLineDocs (" +
                FinDocumentLineDocId +
                ",$FinDocumentLineId" +
                ",$FinDocumentId" +
                ",$Payment" +
                ",$TradeEntryRecLineId" +
                ",$TradeEntryId" +
                ",$TradeCode" +
                ",$CustomerId" +
                ",$EBMARK" +
                ",$CreationDate" +
                ",$DueDate" +
                ",$IssDate" +
                ",$LAmount" +
                ",$LResidual" +
                " )SELECT" +
                " @$FinDocumentLineDocId" +
                ", @$FinDocumentLineId" +
                " ,@$FinDocumentId" +
                ", @$Payment" +
                ", $TradeEntryRecLineId" +
                ",$TradeEntryId" +
                ",$TradeCode" +
                ",$CustomerId" +
                ",$EBMARK" +
                ",$CreationDate" +
                ",$DueDate" +
                ",$IssDate" +
                ",$LAmount" +
                ",$LResidual" +
                " FROM TradeEntryRcnclOpen WHERE $TradeEntryRecLineId = @$TradeEntryRecLineId"

}
