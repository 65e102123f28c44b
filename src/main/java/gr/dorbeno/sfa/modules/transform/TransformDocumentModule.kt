/*
 * Turns a source document into a new document through a server-side transform job and stores the
 * result in the local database. transform resets the shared stop flag and calls runTransform. It
 * then clears the document's stored TransformJobId once a result or an error is reached.
 * runTransform checks the flow parameters and quantities, posts a job built by buildPostData (or
 * reuses a stored job id), and polls the job until data arrives or stopListening sets the flag. It
 * writes the returned header, lines, discounts, taxes and relations through buildInsert, adds
 * balance updates for some target types, and returns a Reply whose action comes from
 * buildNewDocAction.
 */
package gr.dorbeno.sfa.modules.transform

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableNodeInfo
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.modules.my_data.MyDataModule
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds a single stop flag, so a stopListening call ends any polling loop currently
 * running on that instance.
 */
class TransformDocumentModule(private val repo: AppRepository) {
    /**
     * Set by stopListening and cleared at the start of every transform call; only the polling loop
     * in runTransform reads it.
     */
    private val _stopped = AtomicBoolean(false)
    suspend fun transform(
        id: String,
        lines: List<TransformLine>,
        progress: ((String, Int) -> Unit)? = null
    ): Result<Reply?> {
        // Cleared first so that a stop requested during an earlier call does not end this call's
        // wait at once.
        _stopped.set(false)
        // Every path assigns this before the finally block reads it; the cancellation branch
        // assigns a success holding null before rethrowing.
        lateinit var transformResult: Result<Reply?>
        try {
            // A null Reply here means the wait was stopped before the job returned data.
            transformResult = Result.success(runTransform(id, lines, progress))
        } catch (e: CancellationException) {
            // A cancelled coroutine keeps the pending job id so a later call resumes the wait
            transformResult = Result.success(null)
            throw e
        } catch (e: Throwable) {
            // Any other error becomes a failure result instead of propagating, so callers see
            // failures only through the returned Result.
            transformResult = Result.failure(e)
        } finally {
            // A wait cancelled by stopListening keeps the pending job id
            if (transformResult.hasError || transformResult.value != null) {
                // Clearing the id makes the next call for this document post a new job instead of
                // polling the old one.
                repo.execute(
                    "UPDATE Documents SET TransformJobId = null WHERE DocumentId = '${sqlEscape(id)}'",
                    emptyArray()
                )
            }
        }
        return transformResult
    }

    private suspend fun runTransform(
        id: String,
        lines: List<TransformLine>,
        progress: ((String, Int) -> Unit)?
    ): Reply? {
        // True only when the preference exists and isTrue accepts it; a missing preference counts
        // as false.
        val vanUseFromSettings = repo.getPreferenceValue(R.string.KEY_EX_VAN_USE)?.isTrue() == true
        val companyIdFromSettings = repo.getPreferenceValue(R.string.KEY_COMPANY_ID)
        val companySiteIdFromSettings = repo.getPreferenceValue(R.string.KEY_COMPANY_SITE_ID)
        val warehouseIdFromSettings = repo.getPreferenceValue(R.string.KEY_WAREHOUSE_ID)
        // The template's [[DocumentId]] placeholder is replaced case-insensitively with the
        // escaped id.
        val params = repo.loadQueryInfo("anew/models/transform_params.tbd")
            .getOrThrow("${getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση των παραμέτρων μετασχηματισμού")}:Q")
        val sql = params.query.replace("[[DocumentId]]", sqlEscape(id), ignoreCase = true)
        // The same message ends in :Q when loading the query fails and in :D when running it
        // fails, so the two failures can be told apart.
        val transformParams = repo.loadSingleLineQuery(sql).getOrThrow("${getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση των παραμέτρων μετασχηματισμού")}:D")
        val flowId = transformParams["TransFlowId"]
        val currentNodeId = transformParams["CurrentTransFNodeId"]
        val nextNodeId = transformParams["NextTransFNodeId"]
        val documentTypeToGenerate = transformParams["NextDocTypeId"]
        // A missing or non-numeric NextEntryKind becomes null and is rejected by the check below.
        val documentLinkTypeToGenerate = transformParams["NextEntryKind"]?.toIntOrNull()
        // Runs before the null checks, so it may receive a null NextDocTypeId.
        val documentMetadataLinkTypeToGenerate = MyDataModule.getDocumentLinkType(
            repo,
            companyIdFromSettings,
            transformParams["NextDocTypeId"]
        )
        if (flowId == null || currentNodeId == null || nextNodeId == null) {
            throw Throwable(getString("Δεν εντοπίστηκε ροή μετασχηματισμού για το συγκεκριμένο τύπο παραστατικό"))
        }
        if (documentTypeToGenerate == null) {
            throw Throwable(getString("Ο τύπος του παραγόμενου από το μετασχηματισμό παραστατικού δεν έχει παραμετροποιηθεί να είναι διαθέσιμος στο συγκεκριμένο προφίλ"))
        }

        // Values that are present but blank get a different error from missing ones, which were
        // already rejected above.
        if (flowId.isBlank() || currentNodeId.isBlank() || nextNodeId.isBlank() || documentTypeToGenerate.isBlank()) {
            throw Throwable(getString("Εντοπίστηκαν πολλαπλές ροές μετασχηματισμού για τον συγκεκριμένο τύπο το οποίο, προς το παρόν, δεν υποστηρίζεται"))
        }
        if (documentLinkTypeToGenerate == null) {
            throw Throwable(getString("Ο τύπος του παραγόμενου από το μετασχηματισμό παραστατικού δεν έχει παραμετροποιηθεί να είναι διαθέσιμος στο συγκεκριμένο προφίλ"))
        }
        // Every link type in the first list marks a direct invoice, and the first six also mark a
        // van invoice. For example, 22 sets both flags, 3 sets only the direct flag, and 1 sets
        // neither.
        val directDocIds = listOf(6, 7, 12, 22, 23, 24, 3, 4, 5, 9, 20, 21, 25)
        val isDirectTransformInvoice = directDocIds.contains(documentLinkTypeToGenerate)
        val isDirectVanTransformInvoice = listOf(6, 7, 12, 22, 23, 24).contains(documentLinkTypeToGenerate)
        // With van use on, a direct invoice needs a configured warehouse, because the warehouse id
        // is sent with the job and written into UseItemBalance.
        if (vanUseFromSettings && isDirectTransformInvoice && warehouseIdFromSettings == null) {
            throw Throwable(getString("Πρέπει να οριστεί η αποθήκη λειτουργίας"))
        }

        // The check is on the total, not on each line: lines of 2 and -2 sum to 0 and are
        // rejected, while 3 and -1 pass.
        if (lines.sumOf { it.selectedQty.toDouble() } <= 0) {
            throw Throwable(getString("Δεν έχετε δώσει ποσότητες για μετασχηματισμό"))
        }
        // A job id left by an earlier interrupted call; a stored value that is not numeric is
        // treated as absent.
        val preexisting = repo.loadScalar("SELECT TransformJobId FROM Documents where DocumentId = '${sqlEscape(id)}'")
            .getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση του αναγνωριστικού εργασίας μετασχηματισμού"))
            ?.toIntOrNull()
        val jobId: Int
        // Only a new job goes through the checks and posting below; a resumed job goes straight to
        // polling.
        if (preexisting == null) {
            if (isDirectTransformInvoice && !vanUseFromSettings) {
                throw Throwable(getString("Το είδος του παραστατικού που θα προκύψει από το μετασχηματισμό είναι παραστατικό xVan οπότε απαιτείται να έχει προηγηθεί η έναρξη χρήσης xVan"))
            }
            if (isDirectTransformInvoice) {
                // Non-service lines are summed per companyItemId; for example, two lines of item A
                // with 3 and 2 give A to 5.0.
                val quantities = lines.filter { !it.service }
                    .groupBy { it.companyItemId }
                    .map { (itemId, itemLines) -> itemId to itemLines.sumOf { it.selectedQty.toDouble() } }
                    .toMap()
                if (quantities.isNotEmpty()) {
                    // Builds one COUNT query with an OR term per item, matching item ids without
                    // regard to case, e.g. (Lower(CompanyItemId) = Lower('A') AND Balance < 5.0).
                    val overBalanceQuery = StringBuilder("SELECT Count(*) FROM Balance WHERE WarehouseId = '${sqlEscape(warehouseIdFromSettings)}' AND (")
                    for (entry in quantities.entries) {
                        // Adds the separator before every entry except the first.
                        if (entry != quantities.entries.first()) {
                            overBalanceQuery.append(" OR ")
                        }
                        overBalanceQuery.append("(Lower(CompanyItemId) = Lower('")
                        overBalanceQuery.append(sqlEscape(entry.key))
                        overBalanceQuery.append("') AND Balance < ")
                        overBalanceQuery.append(entry.value)
                        overBalanceQuery.append(")")
                    }
                    overBalanceQuery.append(")")
                    // A load error or a non-numeric count aborts the transform; any matching row
                    // means some item's balance is below the requested quantity.
                    val overBalanceCount = repo.loadScalar(overBalanceQuery.toString()).getOrNull()?.toIntOrNull()
                        ?: throw Throwable("${getString("Υπήρξε πρόβλημα κατά την ανάκτηση των υπολοίπων των αντικειμένων")}:D")
                    if (overBalanceCount > 0) {
                        throw Throwable(getString("Οι ποσότητες του μετασχηματισμένου εγγράφου θα υπερβαίναν τις απομένουσες ποσότητες στην αποθήκη σας"))
                    }
                }
            }
            // A non-null return value from refreshToken is treated as an error message and thrown.
            repo.refreshToken(true)?.let { throw Throwable(it) }
            progress?.invoke(getString("Σύνταξη δεδομένων μετασχηματισμού"), 10)
            // This random id is the posted EntityID and the sendEntityOnline key; the created
            // document's id is read later from the returned data, not from this value.
            val entityId = UUID.randomUUID().toString()
            val postData = buildPostData(
                id,
                entityId,
                flowId,
                currentNodeId,
                nextNodeId,
                documentTypeToGenerate,
                companyIdFromSettings?.takeIf { isDirectTransformInvoice },
                companySiteIdFromSettings?.takeIf { isDirectTransformInvoice },
                warehouseIdFromSettings?.takeIf { isDirectTransformInvoice },
                documentMetadataLinkTypeToGenerate,
                lines
            )
            progress?.invoke(getString("Αποστολή μηνύματος μετασχηματισμού"), 20)
            val sendResult = repo.sendEntityOnline("DocumentTransform", entityId, false, postData)
            if (sendResult.hasError) {
                throw Throwable(sendResult.errorMessage, sendResult.error)
            }
            val ticket = sendResult.getOrThrow
            // A ticket status of 3 is treated as a failed start, and the ticket's statusText is
            // appended to the message.
            if (ticket.status == 3) {
                throw Throwable("${getString("Υπήρξε πρόβλημα κατά την έναρξη της εργασίας μετασχηματισμού")}\n${ticket.statusText}")
            }
            jobId = ticket.jobID
                ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά τη φόρτωση του αναγνωριστικού εργασίας"))
            // The job id is stored before polling, so a wait that is cancelled or stopped can
            // later resume the same job.
            repo.execute(
                "UPDATE Documents SET TransformJobId = $jobId WHERE DocumentId = '${sqlEscape(id)}'",
                emptyArray()
            )
        } else {
            jobId = preexisting
        }
        progress?.invoke(getString("Αναμονή για το αποτέλεσμα του μετασχηματισμού"), 40)
        var data: String? = null
        // Poll the job until its result arrives or listening is stopped
        while (!_stopped.get() && data == null) {
            // Waits 500 ms before each poll; because delay can be cancelled, cancelling the
            // coroutine ends the loop with a CancellationException.
            delay(500)
            val status = repo.getStatusFor(jobId)
            if (status.hasError) {
                // The code expects error to be non-null whenever hasError is true.
                repo.logError(status.error!!)
                throw Throwable(status.errorMessage)
            }
            // A status with no data yet keeps the loop going.
            data = status.getOrNull()?.data
        }
        // Returning null leaves the stored job id in place, since transform clears it only for a
        // non-null reply or an error.
        if (_stopped.get() && data == null) {
            return null
        }
        progress?.invoke(getString("Αποθήκευση μετασχηματισμένου εγγράφου"), 80)
        LogCat.log("release") { "processing json data $data" }
        // The payload is wrapped in brackets to parse as a one-element JSON array;
        // retrieveEntriesRelations parses the same text.
        val documentToSave = OrderDataSet.fromJSON("[$data]")
        val entriesRelations = retrieveEntriesRelations("[$data]")
        val createdDocumentId = documentToSave.documentId
            ?: throw Throwable(getString("Δεν ήταν δυνατή η επίλυση του id του επιστρεφόμενου παραστατικού"))
        // Missing values become empty strings, which are later substituted into the sign queries.
        val companyId = documentToSave.header.data.opt("CompanyId")?.toString() ?: ""
        val documentTypeId = documentToSave.header.data.opt("DocumentTypeId")?.toString() ?: ""
        // The schemas supply the column lists that buildInsert writes for each row.
        val docs: TableNodeInfo = repo.loadTableSchema("Documents")
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση του σχήματος %s", "Documents"))
        val docLines: TableNodeInfo = repo.loadTableSchema("DocumentLines")
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση του σχήματος %s", "DocumentLines"))
        val docDiscounts: TableNodeInfo = repo.loadTableSchema("DocumentDiscounts")
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση του σχήματος %s", "DocumentLines"))
        val docTaxes: TableNodeInfo = repo.loadTableSchema("DocumentTaxes")
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση του σχήματος %s", "DocumentLines"))
        val relations: TableNodeInfo = repo.loadTableSchema("EntriesRelations")
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση του σχήματος %s", "EntriesRelations"))
        val operations = mutableListOf<String>()
        val cal = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        // The document date is the current local time, formatted without a time zone.
        val documentDate = DateTimeUtils.formatDate(cal, "yyyy-MM-dd'T'HH:mm:ss")
        documentToSave.header.put("DocumentDate", documentDate)
        documentToSave.header.put("InUse", if (isDirectTransformInvoice) "1" else "0")
        // InvoiceDelStatus is 0 when the metadata link type is 1 and -1 otherwise;
        // InvoiceRegStatus receives the link type itself.
        documentToSave.header.put(
            "InvoiceDelStatus",
            if (documentMetadataLinkTypeToGenerate == 1) 0
            else -1
        )
        documentToSave.header.put("InvoiceRegStatus", documentMetadataLinkTypeToGenerate)
        // The header insert is queued first, then lines, discounts, taxes and relations; nothing
        // is executed until executeQueries runs the whole list.
        operations.add(buildInsert(docs.table, documentToSave.header))
        documentToSave.lines.forEach {
            operations.add(buildInsert(docLines.table, it))
        }
        documentToSave.discounts.forEach {
            operations.add(buildInsert(docDiscounts.table, it))
        }
        documentToSave.taxes.forEach {
            operations.add(buildInsert(docTaxes.table, it))
        }
        entriesRelations.forEach {
            operations.add(buildInsert(relations.table, it))
        }

        if (isDirectTransformInvoice) {
            // Both sign queries share the @CompanyId and @DocTypeId placeholders, filled by plain
            // text replacement; the quantity query negates the stored sign.
            val quantitySignSql =
                "SELECT ItemTransVariableSign * -1  FROM DocTypeItemTransTypes dtitt   inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId'  JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId   JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID  WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId'  AND tv.ItemTransVariableId  = '34b9702a-be5d-4628-8785-ec57b9473c41' "
            val valueSignSql =
                "SELECT ItemTransVariableSign   FROM DocTypeItemTransTypes dtitt   inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId'   JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId   JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID  WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId'    AND tv.ItemTransVariableId  = 'a2a9fbc7-37aa-41e0-83a6-d2b0ea9a12fa' "

            // A missing or non-numeric result becomes 0, and the value is clamped to -1..1. For
            // example, a stored sign of 1 gives -1 here, while an empty result gives 0 and zeroes
            // every quantity.
            val quantitySign = (repo.loadScalar(quantitySignSql.replace("@CompanyId", sqlEscape(companyId)).replace("@DocTypeId", sqlEscape(documentTypeId)))
                .getOrNull()?.toIntOrNull() ?: 0).coerceIn(-1..1)
            val valueSign = (repo.loadScalar(valueSignSql.replace("@CompanyId", sqlEscape(companyId)).replace("@DocTypeId", sqlEscape(documentTypeId)))
                .getOrNull()?.toIntOrNull() ?: 0).coerceIn(-1..1).toBigDecimal()
            // Inserts one UseCustomerBalance row with AC set to the current maximum plus one. Its
            // previous balance, debit and credit come from the customer's latest other row
            // (highest AC). These are adjusted by the document total times the trader sign, minus
            // the totals of the header line of a cancelled document's financial document. The
            // Balance column adds the debit-side change and subtracts the credit-side change.
            val finalTransformation =
                "INSERT OR REPLACE INTO UseCustomerBalance (AC, DocumentId, DocumentDate, CustomerId, PreviousBalance, Debit, Credit, Balance, UnsetRecBill,UnsetRecBillThird)  SELECT ( SELECT ifNull(MAX(AC), 0) + 1 FROM UseCustomerBalance ) AS AC,        d.DocumentId,       d.DocumentDate,        d.CustomerId,        ifNull(ucb.balance, 0) AS PreviousBalance,        printf('%f', ifNull(ucb.debit, 0)            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END))            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))        ) debit,        printf('%f', ifNull(ucb.credit, 0)            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END))            - (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end))         ) credit,        printf('%f', ifNull(ucb.balance, 0)            + ((d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END))            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))            - (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END))            + (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end)))        ) Balance,       ifNull(ucb.UnsetRecBill, 0),        ifNull(ucb.UnsetRecBillThird, 0)   FROM Documents d        LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId        LEFT JOIN UseCustomerBalance ucb ON d.CustomerId = ucb.CustomerId AND ucb.DocumentId != d.DocumentId        LEFT JOIN Documents cd on cd.DocumentId = d.CancelledDocumentId        LEFT JOIN FinDocuments fd on fd.FinDocumentId = cd.FinDocumentId        LEFT JOIN FinDocumentLines fdl ON fd.FinDocumentId = fdl.FinDocumentId AND fdl.IsHeader = 1       LEFT JOIN FinDocTraderTransTypes fdtt on fdtt.FinDocTypeId = fd.FinDocumentTypeId       LEFT JOIN TraderTypeVariables ttv ON dt.TraderTransTypeId = ttv.TraderTransTypeID       LEFT JOIN TraderTypeVariables fttv ON fdtt.TraderTransTypeId = fttv.TraderTransTypeID              AND fttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ,'4575329f-709c-4cb5-9040-6d0b0a5c5ca5')  WHERE d.DocumentId = @DocumentId ORDER BY ucb.AC DESC  limit 1"
            // The template's @DocumentId is unquoted, so the escaped id is substituted with its
            // quotes.
            operations.add(finalTransformation.replace("@DocumentId", "'${sqlEscape(createdDocumentId)}'"))
            // Removes any item balance rows for the created document before one row per line is
            // queued below.
            operations.add("DELETE FROM UseItemBalance WHERE DocumentId = @DocumentId".replace("@DocumentId", "'${sqlEscape(createdDocumentId)}'"))
            documentToSave.lines.forEach {
                // A line without ItemId or DocumentLineId aborts before any statement has been
                // executed.
                val itemId = it.data.opt("ItemId")?.toString()
                    ?: throw Throwable(getString("Δεν ήταν δυνατή η ανάκτηση του itemId για το %s", it.toString()))
                val lineId = it.data.opt("DocumentLineId")?.toString()
                    ?: throw Throwable(getString("Δεν ήταν δυνατή η ανάκτηση του line id για το %s", it.toString()))
                // Quantity is read at scale 3 and value at scale 2, each multiplied by its sign;
                // for example, QuantityUnit1 2.5 with sign -1 gives -2.5.
                val quantity = it.getBigDecimal("QuantityUnit1", 3).toDouble().times(quantitySign)
                val value = it.getBigDecimal("TotalValue", 2).times(valueSign)
                    .toDouble()
                // A subquery, so CompanyItemId is resolved when the insert runs.
                val itemCompanyId =
                    "(SELECT CompanyItemId FROM Items WHERE CompanyId = '${sqlEscape(companyId)}' AND ItemId = '${sqlEscape(itemId)}') "
                // Van invoices write their amounts to the return columns and leave the sale
                // columns at 0; other direct invoices do the reverse.
                val saleQuantity = if (isDirectVanTransformInvoice) "0" else quantity.toString()
                val saleValue = if (isDirectVanTransformInvoice) "0" else value.toString()
                val returnQuantity = if (isDirectVanTransformInvoice) quantity.toString() else "0"
                val returnValue = if (isDirectVanTransformInvoice) value.toString() else "0"
                val balanceAdjustmentQuery =
                    "INSERT OR REPLACE INTO UseItemBalance (DocumentId,WarehouseId,ItemCompanyId,DocumentLineId,Quantity,Value,ReturnQuantity,ReturnValue,InitialLoad,CreateDate) VALUES ('${sqlEscape(createdDocumentId)}','${sqlEscape(warehouseIdFromSettings)}',$itemCompanyId,'${sqlEscape(lineId)}',$saleQuantity,$saleValue,$returnQuantity,$returnValue,0,${System.currentTimeMillis()})"
                operations.add(balanceAdjustmentQuery)
            }
        }

        // Any failure here throws, so the document is not reported as created.
        repo.executeQueries(operations)
            .getOrThrow(getString("Παρουσιάστηκε πρόβλημα κατά την αποθήκευση του μετασχηματισμένου εγγράφου"))
        // From here on, the document is already saved, which is why these error messages differ
        // from the ones above.
        val lastPartQuery = repo.loadQueryInfo("anew/models/orders_doc_params.tbd")
            .getOrThrow("${getString("Το παραστατικό δημιουργήθηκε επιτυχώς, αλλά υπήρξε πρόβλημα στην φόρτωση των δεδομένων του")}:Q")
        val docParams = repo.loadSingleLineQuery(lastPartQuery.query.replace("[[DocumentId]]", sqlEscape(createdDocumentId), ignoreCase = true))
            .getOrThrow("${getString("Το παραστατικό δημιουργήθηκε επιτυχώς, αλλά υπήρξε πρόβλημα στην φόρτωση των δεδομένων του")}:D")
        val dashboardSql = "SELECT Dashboard FROM OrdersWithDashboard WHERE DocumentId = '${sqlEscape(createdDocumentId)}'"
        // Only an exact "1" selects the dashboard; a load error counts as no dashboard.
        val hasDashboard = repo.loadScalar(dashboardSql).getOrNull() == "1"
        val command = buildNewDocAction(hasDashboard, docParams)
        return Reply(createdDocumentId, command)
    }

    /**
     * Returns the rows of the EntriesRelations array in the first object; the list is empty when
     * the key is missing or is not an array.
     */
    private fun retrieveEntriesRelations(data: String): List<CursorRow> {
        val json = JSONArray(data)
        val root = json.getJSONObject(0)
        val rows = mutableListOf<CursorRow>()
        if (root.has("EntriesRelations")) {
            val table = root["EntriesRelations"]
            if (table is JSONArray) {
                for (idx in 0..<table.length()) {
                    val row = table.getJSONObject(idx)
                    rows.add(CursorUtils.getRow(row))
                }
            }
        }
        return rows
    }

    private fun buildNewDocAction(hasDashboard: Boolean, map: Map<String, String>): ContextAction {
        val documentId = map["entityId"] ?: ""
        return if (hasDashboard) {
            ContextAction().apply {
                id = 1293
                title = ""
                command = "anew/transform/details.vwd"
                icon = "Icon1"
                actionName = "Transformed Dashboard"
                commandType = "generated"
                this.showOn = 0
                params.clear()
                params.add(PassedParamForCommand("DocumentId", documentId))
            }
        } else {
            ContextAction().apply {
                id = 1292
                title = "Transformed Document"
                command = "anew/orders/createnew.vwd"
                icon = "Icon1"
                actionName = "Transformed Document"
                commandType = "generated"
                this.showOn = 0
                params.clear()
                params.addAll(map.map {
                    PassedParamForCommand().apply {
                        name = it.key
                        text = ""
                        value = it.value.takeIf { x -> x != "@NULL@" }
                    }
                })
            }
        }
    }

    /**
     * Builds one INSERT covering every column of the table. Each value comes from the row, falling
     * back to the column default, and is written as a quoted text literal with single quotes
     * doubled, so O'Neil becomes 'O''Neil'. A null value is written as SQL null.
     */
    private fun buildInsert(table: TableInfo, data: CursorRow): String {
        val full = StringBuilder()
        val values = StringBuilder()
        full.append("INSERT INTO ").append(table.name).append("(")
        table.columns.forEach { ci ->
            val value = data.get(ci.name, ci.defaultValue, true)
            val str = value?.toString()
            full.append("`").append(ci.name).append("`,")
            if (str == null) {
                values.append("null,")
            } else {
                values.append("'").append(str.replace("'", "''")).append("',")
            }
        }
        // Drops the trailing comma left after the last column name and after the last value.
        full.delete(full.length - 1, full.length)
        values.delete(values.length - 1, values.length)
        full.append(") VALUES (").append(values).append(")")
        LogCat.log { full.toString() }
        return full.toString()
    }

    /**
     * The polling loop sees the flag at its next check, and transform then returns a success
     * holding null.
     */
    fun stopListening() {
        _stopped.set(true)
    }

    /**
     * Produces
     * {"Jobs":[{"EntityName":"DocumentTransform","EntityID":...,"Action":"POST","SourceData":{...}}]}.
     */
    private fun buildPostData(
        sourceDocumentId: String,
        destDocumentId: String,
        transformFlowId: String,
        sourceFlowNodeId: String,
        nextFlowNodeId: String,
        nextDocumentTypeId: String,
        companyId: String?,
        companyBranchId: String?,
        warehouseId: String?,
        masterDataLinkType: Int,
        lines: List<TransformLine>
    ): JSONObject {
        val rootObj = JSONObject()
        val rootArray = JSONArray()
        val obj = JSONObject()
        val sourceData = JSONObject()
        val srcCentIds = JSONArray().also { it.put(sourceDocumentId) }
        sourceData.put("SrcCentIDs", srcCentIds)
        sourceData.put("TrffID", transformFlowId)
        sourceData.put("SrcNodeID", sourceFlowNodeId)
        sourceData.put("DestNodeID", nextFlowNodeId)
        sourceData.put("DestCoetID", nextDocumentTypeId)
        sourceData.put("TransformMDSynCorrel", masterDataLinkType)
        companyId?.also { sourceData.put("CompanyID", it) }
        companyBranchId?.also { sourceData.put("CompanySiteID", it) }
        warehouseId?.also { sourceData.put("WarehouseID", it) }
        // Uses BigDecimal equality, which also compares scale, so 1.0 and 1.00 count as a change.
        // When any line differs, every line is sent, not only the changed ones.
        val hasChanges = lines.count { it.expectedQty != it.selectedQty } > 0
        if (hasChanges) {
            val qData = JSONArray()
            lines.forEach {
                val jo = JSONObject()
                jo.put("CentID", sourceDocumentId)
                jo.put("CenlID", it.documentLineId)
                jo.put("OldCenlQty", it.expectedQty.toPlainString())
                jo.put("NewCenlQty", it.selectedQty.toPlainString())
                qData.put(jo)
            }
            sourceData.put("SrcCenlInfo", qData)
        }
        obj.put("EntityName", "DocumentTransform")
        obj.put("EntityID", destDocumentId)
        obj.put("Action", "POST")
        obj.put("SourceData", sourceData)
        rootArray.put(obj)
        rootObj.put("Jobs", rootArray)
        LogCat.log { rootObj.toString() }
        return rootObj
    }

    /**
     * Doubles single quotes in the value's text form; a null value becomes the text null.
     */
    private fun sqlEscape(value: Any?): String = value.toString().replace("'", "''")

    private fun getString(str: String): String = repo.getString(str)

    /**
     * Passes param to the repository, which fills the %s in str.
     */
    private fun getString(str: String, param: String): String = repo.getString(str, param)

    /**
     * Returned to the caller with the created document's id and the action that opens it.
     */
    data class Reply(val documentId: String, val action: ContextAction)
}
