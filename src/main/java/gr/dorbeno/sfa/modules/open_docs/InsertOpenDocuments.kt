package gr.dorbeno.sfa.modules.open_docs

import gr.dorbeno.sfa.data.api.entities.OpenDocumentEntity
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.utils.toDbVal
import java.util.UUID

/**
 * Inserts the given open documents into the local database for the specified customer, optionally generating unique IDs.
 *
 * The generated ID is created by hashing the concatenation of the trade entry ID and due date.
 *
 * @param customer The ID of the customer for whom the open documents are being inserted.
 * @param data A list of [OpenDocumentEntity] objects containing the open document details to be stored.
 * @param generateId A boolean indicating whether to generate a unique ID for each document or use the ID from the `OpenDocumentEntity`.
 * @throws Throwable Throws an exception if the SQL execution fails at any step.
 */
internal suspend fun Database.insertOpenDocuments(
    customer: String,
    data: List<OpenDocumentEntity>,
    generateId: Boolean
) {

    // All rows of this customer are removed first, so rows the server no longer returns do not
    // survive the reload.
    val deleteSql = "delete from TradeEntryRcnclOpen where CustomerId = " + customer.toDbVal() + " "
    exec(deleteSql).getOrThrow("Υπήρξε πρόβλημα κατά την αρχικοποίηση")

    data.forEach {
        // The same trade entry and due date always give the same ID, so repeated loads overwrite a
        // row instead of adding one.
        val id = if (generateId) UUID.nameUUIDFromBytes((it.tradeEntryId + it.dueDate).toByteArray()).toString()
        else it.tradeEntryRecLineId
        val sql = "INSERT OR REPLACE INTO TradeEntryRcnclOpen " +
                "(TradeEntryRecLineId,TradeEntryId,TradeCode,EBMARK,CreationDate,DueDate, IssDate,LAmount,LResidual," +
                "CustomerId,CustomerSiteId,FinDimStructLineID,FinDimNodeCode,FinDimNodeDescr ) " +
                "VALUES (" +
                id.toDbVal() + "," +
                it.tradeEntryId.toDbVal() + "," +
                it.tradeCode.toDbVal() + "," +
                it.mark.toDbVal() + "," +
                it.creationDate.toDbVal() + "," +
                it.dueDate.toDbVal() + "," +
                it.issDate.toDbVal() + "," +
                it.amount.toDbVal() + "," +
                it.residual.toDbVal() + "," +
                it.customerId.toDbVal() + "," +
                it.customerSiteId.toDbVal() + "," +
                it.finDimStructLineId.toDbVal() + "," +
                it.finDimNodeCode.toDbVal() + "," +
                it.finDimNodeDescr.toDbVal() + ");"
        // One failed insert aborts the rest; when called inside a transaction the earlier delete
        // and inserts are rolled back with it.
        exec(sql).getOrThrow("Υπήρξε πρόβλημα κατά την εισαγωγή δεδομένων")
    }
}
