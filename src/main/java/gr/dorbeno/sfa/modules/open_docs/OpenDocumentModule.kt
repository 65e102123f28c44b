/*
 * Builds the open-documents (open items) view of a customer from local database queries. Each
 * loader reads the OnlineOpenItems config flag and a query template, fills in its placeholders,
 * runs it, and folds the flat result rows into lines, then categories, then documents, while
 * collecting positive payments for documents and categories. loadNewData builds one line for a new
 * document line, and loadLineData rebuilds the lines of an existing document. Both depend on rows
 * arriving grouped by category, and by line for loadLineData, because a group closes when the next
 * row's key differs.
 */
package gr.dorbeno.sfa.modules.open_docs

import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.api.AppService
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLoadData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentRemainderData
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.toDate
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.sumByBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Most methods move their work to an IO dispatcher, but loadNewData and getCustName run on the
 * caller's context.
 */
class OpenDocumentModule(
    val repo: AppRepository,
    val prefs: IPreferences,
    val service: AppService,
    val dbm: DBManager,
    private val dispatchers: IDispatchers
) {

    /**
     * Custom getter with no backing field, so the preference is read again on every access.
     */
    val allowOverflow get() = prefs.openDocumentOverflow
    /**
     * Calls loadNewData with an empty line id and takes the documents of the line whose id is
     * blank. It throws MessageThrowable only when no such line exists. A line with no categories
     * gives an empty list.
     */
    suspend fun loadOpenDocumentsFor(customerId: String, customerSiteId: String?, decimals: Int): kotlin.collections.List<OpenDocumentRemainderData> {
        return withContext(Dispatchers.IO) {
            val lines = loadNewData(customerId, customerSiteId, "", decimals)
            val docs = lines.lines.firstOrNull { it.lineId.isBlank() }?.categories?.flatMap { it.documents } ?: throw MessageThrowable("Δεν βρέθηκαν εγγραφές")
            docs.map {
                OpenDocumentRemainderData(it.tradeId, it.residual.setScale(decimals, RoundingMode.HALF_UP))
            }
        }
    }

    /**
     * Passes its arguments on as customerId, finDocumentId, finDocTypeId, which is not the order
     * of this method's own parameters.
     */
    suspend fun loadRemoteData(finDocTypeId: String?, customerId: String?, finDocumentId: String?) {
        withContext(dispatchers.io) {
            loadRemoteDataBlock(customerId, finDocumentId, finDocTypeId)
        }
    }

    /**
     * A null or blank id returns null without running a query, and a failed query also gives null
     * through getOrNull.
     */
    suspend fun getCategoryName(categoryId: String?): String? {
        return withContext(Dispatchers.IO) {
            if (categoryId.isNullOrBlank()) return@withContext null

            // Single quotes are doubled to keep the id inside the SQL literal. The result is the
            // node code and description joined by one space.
            val query = "SELECT FinDimNodeCode || ' ' || FinDimNodeDescr FROM TradeEntryRcnclOpen WHERE FinDimStructLineID = '${categoryId.replace("'", "''")}' LIMIT 1"
            repo.loadScalar(query).getOrNull()
        }
    }

    /**
     * docId wins over customerId; with a document id the name comes from that document's header
     * line. If both are null it throws before any query runs.
     */
    suspend fun getCustName(docId: String?, customerId: String?): String? {
        val query =
            if (docId != null)
                "SELECT c.Name FROM FinDocumentLines fd LEFT JOIN Customers c ON c.CustomerId = fd.CustomerId WHERE fd.FinDocumentId = '${docId.replace("'", "''")}' AND fd.IsHeader = 1 "
            else if (customerId != null)
                "SELECT Name FROM Customers WHERE CustomerId = '${customerId.replace("'", "''")}' "
            else
                throw Throwable("no data supplied")

        return repo.loadScalar(query).getOrThrow
    }

    suspend fun loadNewData(customerId: String, customerSiteId: String?, newFinDocLineId: String, decimals: Int): OpenDocumentLoadData {
        // useSent is true whenever the flag is anything but "1", or when the preference forces it.
        // For example, flag "1" with the preference off substitutes "0".
        val queryFlag = repo.loadScalar("SELECT OnlineOpenItems FROM Configs WHERE CompanyId = '${prefs.companyId}'").getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση των ρυθμίσεων")
        var useSent = queryFlag != "1" || prefs.useSentForOpenDocs

        val queryInfo = repo.loadQueryInfo("anew/models/collection_document_new.tbd")
            .getOrThrow("Δεν μπόρεσε να φορτωθεί το ερώτημα φόρτωσης")

        // The placeholders are replaced as plain text, and a null site becomes an empty string.
        val query = queryInfo.query
            .replace("[[UseSent]]", if (useSent) "1" else "0")
            .replace("[[CustomerId]]", customerId)
            .replace("[[CustomerSiteId]]", (customerSiteId ?: ""))
        val docs = repo.loadQuery(query).getOrThrow("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")

        val categories = mutableListOf<OpenDocumentCategoryData>()
        val items = mutableListOf<OpenDocumentData>()
        val payments = mutableListOf<OpenDocumentPaymentData>()
        for (li in docs.indices) {
            var row = docs[li]
            // A row whose Id, Code, Amount or Residual is missing or, for the amounts, not a
            // number adds no document, but still closes its category below.
            val id = row.opt<String>("Id")
            // A missing date, or one the parse returns null for, is shown as "-".
            val date = row.opt<String>("Date")?.toDate("yyyy-MM-dd'T'HH:mm:ss")?.toString("yyyy-MM-dd") ?: "-"
            val code = row.opt<String>("Code")
            // Every amount is scaled with HALF_UP, so with decimals = 2, "10.005" becomes 10.01.
            val amount = row.opt<String>("Amount")?.toBigDecimalOrNull()
                ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
            val residual = row.opt<String>("Residual")?.toBigDecimalOrNull()
                ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
            val payment = row.opt<String>("Payment")?.toBigDecimalOrNull()
                ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
            val customerSite = row.opt<String>("CustomerSite") ?: "-"

            val categoryId = row.opt<String>("CategoryId") ?: ""
            val categoryCode = row.opt<String>("CategoryCode")
            val categoryDescription = row.opt<String>("CategoryDescription")
            val categoryPayment = row.opt<String>("CategoryPayment")?.toBigDecimalOrNull()
                ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
            val mark = row.opt<String>("Mark")
            // Any non-blank Mark flags the document as disputed.
            val disputed = !(mark.isNullOrBlank())

            if (id != null && code != null && amount != null && residual != null) {
                // Documents for a new line always get position 0 and are always changeable.
                items += OpenDocumentData(id, 0, true, date, code, amount, residual, customerSite, disputed)
                // Only positive payments are recorded, keyed by the new line id and the document
                // id with isCategory false; zero or negative amounts are dropped.
                if (payment != null && payment > BigDecimal.ZERO) {
                    payments.add(OpenDocumentPaymentData(newFinDocLineId, id, false, payment.toString()))
                }
            }

            // close the current category, when it holds documents, if the next row belongs to another one
            val nextCategoryId = if (li != docs.lastIndex) (docs[li + 1].opt<String>("CategoryId") ?: "") else null
            // For rows with CategoryIds A, A, B, row 1 closes A with two documents and row 2,
            // being last, closes B. The category fields and categoryPayment come from the closing
            // row. A category whose rows all lack required fields is never emitted, and its
            // payment is lost.
            if ((nextCategoryId == null || nextCategoryId != categoryId) && items.isNotEmpty()) {
                // A copy is taken because items is cleared for the next category.
                categories.add(OpenDocumentCategoryData(categoryId, categoryCode, categoryDescription, items.toList()))
                items.clear()
                if (categoryPayment != null && categoryPayment > BigDecimal.ZERO) {
                    payments.add(OpenDocumentPaymentData(newFinDocLineId, categoryId, true, categoryPayment.toString()))
                }
            }
        }

        // Always exactly one line, with an empty description, holding every category.
        return OpenDocumentLoadData(
            listOf(OpenDocumentLineData(newFinDocLineId, "", categories)),
            payments
        )
    }

    /**
     * Rows carry their own LineId, and a row without one is skipped whole. Position and
     * AllowChange come from the data rather than being fixed as in loadNewData.
     */
    suspend fun loadLineData(id: String, decimals: Int): OpenDocumentLoadData {
        return withContext(dispatchers.io) {
            val queryFlag = repo.loadScalar("SELECT OnlineOpenItems FROM Configs WHERE CompanyId = '${prefs.companyId}'")
                .getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση των ρυθμίσεων")
            val useSent = queryFlag != "1" || prefs.useSentForOpenDocs

            val queryInfo = repo.loadQueryInfo("anew/models/collection_document_lines.tbd")
                .getOrThrow("Δεν μπόρεσε να φορτωθεί το ερώτημα φόρτωσης")

            val query = queryInfo.query
                .replace("[[UseSent]]", if (useSent) "1" else "0")
                .replace("[[FinDocumentId]]", id)
            val docs = repo.loadQuery(query).getOrThrow("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")

            val lines = mutableListOf<OpenDocumentLineData>()
            val categories = mutableListOf<OpenDocumentCategoryData>()
            val items = mutableListOf<OpenDocumentData>()
            val payments = mutableListOf<OpenDocumentPaymentData>()
            for (li in docs.indices) {
                val row = docs[li]
                val lineId = row.opt<String>("LineId") ?: continue
                // A missing or non-numeric Position counts as 0.
                val position = row.opt<String>("Position")?.toIntOrNull() ?: 0
                // As in loadNewData, a row without a usable Id, Code, Amount or Residual adds no
                // document but still closes its category and line below.
                val docId = row.opt<String>("Id")
                val date = row.opt<String>("Date")?.toDate("yyyy-MM-dd'T'HH:mm:ss")?.toString("yyyy-MM-dd") ?: "-"
                val code = row.opt<String>("Code")
                val amount = row.opt<String>("Amount")?.toBigDecimalOrNull()
                    ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
                val residual = row.opt<String>("Residual")?.toBigDecimalOrNull()
                    ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
                val payment = row.opt<String>("Payment")?.toBigDecimalOrNull()
                    ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
                // Only an AllowChange that parses to exactly 1 allows changes.
                val allowChange = row.opt<String>("AllowChange")?.toIntOrNull()?.run { this == 1 } ?: false
                val customerSite = row.opt<String>("CustomerSite") ?: "-"

                val categoryId = row.opt<String>("CategoryId") ?: ""
                val categoryCode = row.opt<String>("CategoryCode")
                val categoryDescription = row.opt<String>("CategoryDescription")
                val categoryPayment = row.opt<String>("CategoryPayment")?.toBigDecimalOrNull()
                    ?.run { this.setScale(decimals, RoundingMode.HALF_UP) }
                val mark = row.opt<String>("Mark")
                val disputed = !(mark.isNullOrBlank())

                if (docId != null && code != null && amount != null && residual != null) {
                    items += OpenDocumentData(docId, position, allowChange, date, code, amount, residual, customerSite, disputed)
                    if (payment != null && payment > BigDecimal.ZERO) {
                        payments.add(OpenDocumentPaymentData(lineId, docId, false, payment.toString()))
                    }
                }
                val nextCategoryId = if (li != docs.lastIndex) (docs[li + 1].opt<String>("CategoryId") ?: "") else null
                // nextLineId is null on the last row, and also when the next row has no LineId; in
                // that case it does not close the line.
                val nextLineId = if (li != docs.lastIndex) docs[li + 1].opt<String>("LineId") else null

                // Rows must arrive sorted by line and then CategoryId, since a category closes when
                // the next row's id or line differs. If a category's rows are split, it is emitted
                // twice, and any category payment is checked against only the rows in that second
                // run.
                if ((nextCategoryId == null || nextCategoryId != categoryId || (nextLineId != null && nextLineId != lineId)) && items.isNotEmpty()) {
                    categories.add(OpenDocumentCategoryData(categoryId, categoryCode, categoryDescription, items.toList()))
                    items.clear()
                    if (categoryPayment != null && categoryPayment > BigDecimal.ZERO) {
                        // the category payment is kept only if some of its documents are paid on this line
                        val categoryTradeIds = categories.last().documents.map { it.tradeId }
                        // Keeps this line's document payments whose ids are among the trade ids of
                        // the category just closed.
                        val finalPayments = payments.filter {
                            it.lineId == lineId && !it.isCategory && (categoryTradeIds.contains(it.id))
                        }
                        // For example, if documents X and Y have no positive payments, nothing
                        // matches, the sum is zero, and the category payment is not added.
                        val payCost = finalPayments.sumByBigDecimal(selector = PaymentToBigDecimal)
                        if (payCost > BigDecimal.ZERO) {
                            payments.add(OpenDocumentPaymentData(lineId, categoryId, true, categoryPayment.toString()))
                        }
                    }
                }
                // A line closes on the last row or when the next LineId differs. If none of its
                // rows produced a category, no line is emitted.
                if (li == docs.lastIndex || (nextLineId != null && nextLineId != lineId)) {
                    if (categories.any()) {
                        // The description comes from the line's closing row. Without one it falls
                        // back to repo.getString with a 1-based position, so position 2 gives
                        // "Θέση:3".
                        var lineDescription = row.opt<String>("Description")
                        if (lineDescription == null)
                            lineDescription = repo.getString("Θέση:%s", (position + 1).toString())
                        lines += OpenDocumentLineData(lineId, lineDescription, categories.toList())
                        categories.clear()
                    }
                }
            }

            // Payments of every line are returned in one list, told apart by their line id.
            OpenDocumentLoadData(
                lines,
                payments
            )
        }
    }
}
