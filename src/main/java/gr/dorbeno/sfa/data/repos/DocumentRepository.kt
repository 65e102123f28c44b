/*
 * Reads, builds and uploads sales documents, collections, activities and their related data, using
 * the local database through dbm and the remote service through galaxyRequest. Row loaders return
 * CursorRow objects that are pre-filled from caller parameters. JSON loaders assemble FinDocument,
 * credit-card and relation payloads for upload. Network calls post related files, compute tickets,
 * fetch commercial policies and download PDFs, and record accepted upload jobs in GalaxyJobs.
 * Open-document queries go to a lazily created OpenDocumentModule and are wrapped in withResult.
 * Preference-backed properties re-read prefs on every access, except allowOverflow, which is read
 * once at construction.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.content.Context
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.ComPolicyParams
import gr.dorbeno.sfa.data.api.entities.Job
import gr.dorbeno.sfa.data.api.entities.SourceData
import gr.dorbeno.sfa.data.api.entities.SyncJobs
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.CollectionData
import gr.dorbeno.sfa.data.repos.entities.CustomerFinancialData
import gr.dorbeno.sfa.data.repos.entities.FastPolicyData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLoadData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentRemainderData
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.modules.open_docs.OpenDocumentModule
import gr.dorbeno.sfa.sync.datacollector.SingleRecordFilter
import gr.dorbeno.sfa.sync.schema.SchemaHandler
import gr.dorbeno.sfa.sync.schema.custom.FinDocumentsTableNode
import gr.dorbeno.sfa.sync.upload.UploadEntityJob
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.toDbVal
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import java.util.concurrent.atomic.AtomicReference
import java.io.File
import java.math.BigDecimal
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every dependency is passed straight to AppPrintRepository, which supplies dbm, fm, service,
 * prefs, serverUrl, galaxyToken and the request helpers used here. The dispatchers parameter
 * defaults to AppDispatchers.
 */
class DocumentRepository(
        app: Application,
        dm: DBManager,
        fm: FileManager,
        prefs: IPreferences,
        client: IClient,
        btm: BTManager,
        dispatchers: IDispatchers = AppDispatchers
) : AppPrintRepository(app, dm, fm, prefs, client, btm, dispatchers) {

    companion object {
        /**
         * Log tag constant for this repository.
         */
        const val TAG = "DocumentRepository"
    }


    /**
     * Created on first access. Because allowOverflow below reads openDocs while its initializer
     * runs, the module is built as soon as the repository is constructed.
     */
    private val openDocs: OpenDocumentModule by lazy {
        OpenDocumentModule(this, prefs, service, dbm, dispatchers)
    }

    /**
     * Copied once at construction, so later changes inside openDocs are not reflected. The
     * getter-backed properties below read prefs on each access instead.
     */
    val allowOverflow: Boolean = openDocs.allowOverflow

    val forceOffline get() = prefs.offlineSave

    val proposedQuantity get() = prefs.proposeQuantity

    val docsGoToMain get() = prefs.docsGoToMain
    val collsGoToMain get() = prefs.collsGoToMain
    val defaultPickItemsMethod get() = prefs.pickItemsMethod
    val currentFilterValue get() = prefs.openDocsFilterInitialValue

    /**
     * Reports true when the ConnectivityManager has any active network. Whether that network
     * actually reaches the internet is not checked. A missing service, an exception or a null from
     * tryIgnored all give false.
     */
    fun hasInternet(): Boolean = tryIgnored {
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.activeNetworkInfo != null
    } ?: false

    /**
     * Returns an empty entry row with the passed (entity specific)
     * parameters
     */
    suspend fun getEmptyRowFor(entity: String, params: List<PassedParamForCommand>): CursorRow? {
        // Matching is case-insensitive through toLower. Return and order share the Documents
        // table, and activities, merchandising and opportunities share Activities. Any other
        // entity returns null before a row is loaded.
        val row = when (entity.toLower()) {
            "collection" -> loadRow("FinDocuments")
            "return", "order" -> loadRow("Documents")
            "activities", "merchandising", "opportunities" -> loadRow("Activities")
            else -> return null
        }
        // Parameters fill only columns that exist in the row and are still null, so existing
        // values are never overwritten. With duplicate names, the first non-null value wins,
        // because the column is no longer null afterwards. For example, a CustomerId of null in
        // the row plus params CustomerId=A and CustomerId=B gives A.
        params.forEach { pp ->
            if (pp.name in row && row.get(pp.name) == null) {
                row.put(pp.name, pp.value)
            }
        }

        return row
    }

    /**
     * Returns a row for an entry with the passed (entity specific)
     * parameters
     */
    suspend fun getRowFor(entity: String, documentId: String, params: List<PassedParamForCommand>): CursorRow? {
        // Builds a WHERE clause on the table's own id column. The id is quoted with
        // sqlEscapeString, so a value such as O'Brien becomes 'O''Brien' instead of breaking the
        // SQL. Unknown entities return null.
        val (query, table) = when (entity.toLower()) {
            "collection" -> {
                "FinDocumentId = ${DatabaseUtils.sqlEscapeString(documentId)}" to "FinDocuments"
            }
            "return", "order" -> {
                "DocumentId = ${DatabaseUtils.sqlEscapeString(documentId)}" to "Documents"
            }
            "activities", "merchandising", "opportunities" -> {
                "ActivityId = ${DatabaseUtils.sqlEscapeString(documentId)}" to "Activities"
            }
            else -> return null
        }
        // Loads the first matching row into a fresh CursorRow. Load failures are raised by
        // getOrThrow inside loadRow.
        val row = loadRow(table, query)
        // Opportunities always start with a zero SumTotalAmount. This runs before the parameter
        // loop, so a passed SumTotalAmount cannot replace it, since the column is no longer null.
        if (entity.equals("opportunities", true)) {
            row.put("SumTotalAmount", BigDecimal.ZERO)
        }
        // Applies the same fill-only-null rule as getEmptyRowFor.
        params.forEach { pp ->
            if (pp.name in row && row.get(pp.name) == null) {
                row.put(pp.name, pp.value)
            }
        }

        return row
    }

    /**
     * A null query loads an empty template row for the table. The closure fills the CursorRow in
     * place, and getOrThrow turns a failed connection result into an exception for the caller.
     */
    private suspend fun loadRow(table: String, query: String? = null): CursorRow {


        val row = CursorRow()
        dbm.runInConnection(block = DocumentRepositoryLoadRowClosure2(table, query, row)).getOrThrow()

        return row
    }


    /**
     * Load customer's financial data.
     */
    suspend fun loadFinancialData(entity: ViewEntity, row: CursorRow)
            : Result<CustomerFinancialData> = withContext(Dispatchers.IO) {

        // Any exception, including a null entity source, ends in Result.failure instead of
        // propagating.
        try {
            // The load itself runs on Dispatchers.IO through the enclosing withContext.
            val entitySource = entity.load(app, row)
                    ?: throw Exception(getString("Σφάλμα κατά τη φόρτωση δεδομένων χρηματοοικονομικής οντότητας"))

            // get entity source data map
            val data = entitySource.data


            // the financial entity may contain the following fields : debit,credit,balance,unSetRecBill,unSetRecBillThird,turnover with numerical values
            fun valueOf(field: String) =
                    data.entries.find { it.key.equals(field, true) }?.value?.toString()?.toDoubleOrNull()

            return@withContext Result.success(
                    CustomerFinancialData(
                            debit = valueOf("debit"),
                            credit = valueOf("credit"),
                            balance = valueOf("balance"),
                            unSetRecBill = valueOf("unSetRecBill"),
                            unSetRecBillThird = valueOf("unSetRecBillThird"),
                            turnover = valueOf("turnover")
                    )
            )

        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }

    }


    /**
     * Send a related document to the server.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun sendRelatedDocumentToServer(
            entity: String,
            uri: Uri,
            newName: String,
            descr: String,
            relatedDocumentEntityId: String
    ): Result<Unit> = try {

        // The stream is opened on the IO dispatcher. If the resolver returns null, the later
        // non-null assertion raises, and the outer catch turns that into a failure.
        val inputStream = withContext(Dispatchers.IO) {
            app.contentResolver.openInputStream(uri)
        }

        // use closes the stream after the whole file has been read into memory.
        val byteArray = withContext(Dispatchers.IO) { inputStream?.use { it.readBytes() } }


        // The file bytes are Base64-encoded with DEFAULT flags and then sent as the SourceData
        // content of a single InsertFile job.
        val content = fm.encodeToString(byteArray!!, Base64.DEFAULT)

        LogCat.log { content }

        // Create Source Data Object
        val sourceData = SourceData(content, descr, newName)

        // Create Job Object
        val job = Job("InsertFile", relatedDocumentEntityId, entity, sourceData)

        // Create Sync Job Object
        val syncJobs = SyncJobs(arrayListOf(job))


        // The result of the upload is returned as this method's result. Any throwable from the
        // steps above becomes Result.failure instead.
        uploadRelatedDocument(entity, syncJobs)


    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Posts the serialized SyncJobs to the entity endpoint. For each returned ticket whose status
     * is not 4 and whose jobID is present, a tracking row is stored in GalaxyJobs.
     */
    internal suspend fun uploadRelatedDocument(entity: String, jobs: SyncJobs): Result<Unit> {

        try {
            // The session token has its ss-id= prefix replaced with Bearer and is sent as the
            // device argument. The auth token and device id come from galaxyRequest.
            val useToken = galaxyToken.replace("ss-id=", "Bearer ")
            // Jobs are serialized with the shared moshi instance and sent as an application/json
            // body.
            val json = moshi.adapter(SyncJobs::class.java).toJson(jobs)

            val requestBody = json.toRequestBody("application/json".toMediaTypeOrNull())

            val response = galaxyRequest { token, deviceId ->
                service
                        .sendEntity(
                                auth = token,
                                deviceId = deviceId,
                                device = useToken,
                                entity = entity,
                                body = requestBody
                        )

            }
            // A successful HTTP code with a null body is treated as a failure, as is any other
            // unsuccessful response.
            if (response.isSuccessful && response.body() != null) {
                for (ticket in response.body()!!) {
                    if (ticket.status != 4) {
                        if (ticket.jobID != null) {
                            // The stored Url is rebuilt from serverUrl and the entity, so it
                            // matches the endpoint this request was posted to.
                            val url = "$serverUrl/services/sfa/sync/$entity"

                            dbm
                                    .runInConnection {
                                        // Parameters are bound in the column order of the insert.
                                        // Null entityID, statusText, statusDate and createdDate
                                        // are stored as empty strings. PostData holds
                                        // jobs.toString(), not the JSON body that was sent.
                                        UploadRelatedDocumentInsert(
                                                "insert into GalaxyJobs (JobID,EntityName,EntityID,Status,StatusName,StatusText,StatusDate,CreatedDate,Url,PostData) values (?,?,?,?,?,?,?,?,?,?)",
                                                arrayOf(
                                                        ticket.jobID,
                                                        ticket.entityName,
                                                        ticket.entityID
                                                                ?: "",
                                                        ticket.status,
                                                        ticket.statusName,
                                                        ticket.statusText
                                                                ?: "",
                                                        ticket.statusDate
                                                                ?: "",
                                                        ticket.createdDate
                                                                ?: "",
                                                        url,
                                                        jobs.toString()
                                                )).execute(it)
                                    }
                        }
                    }
                }
                // Success is returned once the ticket loop finishes, including when no ticket
                // qualified for a GalaxyJobs row.
                return Result.success()
            } else {
                // The failure message combines the HTTP code and message, with getError(response)
                // as the detail.
                return Result.failure(
                        "${response.code()} : ${response.message()}", getError(response)
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return Result.failure(e)
        }
    }


    /**
     * Reads the named configuration file and parses it into a layout group on the IO dispatcher. A
     * read failure or a parser result with no layouts becomes a failure carrying a localized
     * message that includes the layout name.
     */
    suspend fun loadLayoutDefinition(layout: String): Result<CustomLayoutGroupDefinition> =
            withContext(Dispatchers.IO) {
                try {

                    // getOrThrow replaces the underlying error with the localized read-error
                    // message.
                    val dataSource = loadConfigurationFileData(layout).getOrThrow(
                            getString("Σφάλμα κατά την ανάγνωση του αρχείου παραμετροποίησης %s", layout)
                    )
                    val parser = CustomViewDefinitionParser()
                    // parse fills parser.layouts, which stays null when nothing usable was parsed.
                    parser.parse(dataSource)
                    val layouts = parser.layouts
                    if (layouts != null) {
                        return@withContext Result.success(layouts)
                    } else {
                        throw Exception(getString("Σφάλμα κατά την ανάλυση του αρχείου παραμετροποίησης %s", layout))
                    }

                } catch (e: Throwable) {
                    return@withContext Result.failure(e)
                }

            }


    /**
     * Not suspending, so the schema walk and data gathering run on the caller's thread. The result
     * is the upload-style JSON for exactly one FinDocument.
     */
    fun loadFinDocumentData(id: String): Result<JSONObject> {
        try {

            // Create Schema Tree
            val schemaTree = SchemaHandler.createSchemaTree()


            // Create Single Record Filter
            val filter =
                    SingleRecordFilter("FinDocuments", "FinDocumentId", id)

            // Load FinDocumentsTableNode object
            val finDocumentsNode =
                    schemaTree
                            .entities
                            .firstOrNull { it.tableName.equals("FinDocuments", true) } as? FinDocumentsTableNode


            // If the schema tree has no FinDocuments node, or that node is not a
            // FinDocumentsTableNode, execution falls through to the schema-error failure at the
            // end.
            if (finDocumentsNode != null) {
                // Gather Data
                val data = finDocumentsNode.gatherData(app.applicationContext, UploadEntityJob.DataSyncMode.NEW, filter, true)

                // Exactly one gathered record is required. Zero or several records give the
                // no-data failure.
                if (data.toString() != "[]" && data.length() == 1) {
                    return Result.success(data.getJSONObject(0))
                } else {
                    return Result.failure(getString("Δεν μπόρεσαν να φορτωθούν δεδομένα για την συγκεκριμένη είσπραξη"))
                }

            }

        } catch (e: Exception) {
            // Exceptions are printed and returned as a failure whose message is prefixed with
            // Error loading data.
            e.printStackTrace()
            return Result.failure("Error loading data " + e.message, e)
        }

        // Reached only when no suitable FinDocuments node was found.
        return Result.failure(getString("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση σχήματος δεδομένων"))
    }

    /**
     * Load FinDocument data for collection with the given id
     */
    suspend fun loadCollectionData(id: String): Result<JSONArray> = dbm.runInConnection {

        // query for findocument

        val finDocument = it.query("SELECT * from FinDocuments WHERE FinDocumentId = ? ORDER BY Status", arrayOf(id))
                .getOrThrow()
                .use {
                    // An empty result and more than one header row both raise a MessageThrowable.
                    // Only a single FinDocument row is converted to a JSON object.
                    if (it.moveToFirst()) {
                        if (it.count == 1) {
                            // Returns the header row's object out of use, which also closes the
                            // cursor.
                            return@use it.loadObjectFromCursor()
                        } else {
                            throw MessageThrowable("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση των δεδομένων του παραστατικού")
                        }
                    } else {
                        throw MessageThrowable("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση των δεδομένων του παραστατικού")
                    }
                }

        // query for findocumentlines

        val finDocumentLines = JSONArray()
        // Every line of the FinDocument is collected. A header with no lines raises, so the result
        // always has at least one line.
        it.query("SELECT * FROM FinDocumentLines WHERE FinDocumentId = ? ", arrayOf(id))
                .getOrThrow()
                .use { cursor ->

                    if (cursor.moveToFirst()) {
                        // A do-while is used because moveToFirst has already positioned the cursor
                        // on the first row.
                        do {
                            finDocumentLines.put(cursor.loadObjectFromCursor())
                        } while (cursor.moveToNext())
                    } else {
                        // A FinDocument without lines is rejected with the same message as a
                        // missing header.
                        throw MessageThrowable("Παρουσιάστηκε πρόβλημα κατά τη φόρτωση των δεδομένων του παραστατικού")
                    }

                }


        // Adding FinDocumentLines array to FinDocument data object
        finDocument.put("FinDocumentLines", finDocumentLines)

        // The single header object, with its lines nested under FinDocumentLines, is wrapped in a
        // one-element array.
        return@runInConnection Result.success(JSONArray().put(finDocument))
    }


    /**
     * Load credit card data for the document with the given id.
     */
    suspend fun loadCreditCardData(id: String): Result<JSONArray> = dbm.runInConnection {

        // Collects one JSON object per matching credit line. No match gives an empty array, not a
        // failure.
        val creditCardData = JSONArray()

        // Joins the document to its FinDocument lines, the EFT device matching provider and web
        // flag, and the document type. Only Credit-type lines with WebProvider 0 are kept. Status
        // is always 3, Instalments defaults to 1 when null, and TransType is 2 for the listed
        // entry kinds and 1 otherwise.
        it.query(
                "SELECT fdl.EftTransId as EftTransId, fdl.TradeEntryId as TradeEntryId , d.CompanyId as CompanyId , d.CompanySiteId as CompanySiteId , 3 as Status , e.id as EftDeviceId , fd.CurrencyId as TransactionCurrencyId , fdl.TxnDateTime as TransactionDate , fdl.TransactionId as TransactionId , fdl.CreditCardNum as CardNo , fdl.TotalValue as Amount , ifNull(fdl.CreditCardInstNo,1) as Instalments , fdl.EfpId as EfPIID , fdl.WorkPostId as WorkpostId, " +
                        "CASE WHEN dt.EntryKind in (22, 24, 6, 7) THEN 2 ELSE 1 END as TransType " +
                        " FROM Documents d  LEFT JOIN FinDocuments fd ON d.FinDocumentId = fd.FinDocumentId  LEFT JOIN FinDocumentLines fdl on fd.FinDocumentId = fdl.FinDocumentId  LEFT JOIN EFTDevices e ON e.EFTProvider = fdl.POSProvider AND e.isWeb = fdl.WebProvider LEFT JOIN DocTypes dt ON d.DocumentTypeId = dt.DocTypeId " +
                        " WHERE d.DocumentId = ? " +
                        "   AND fdl.EntityType = ${FinDocumentLine.EType.Credit.value} " +
                        "   AND fdl.WebProvider = 0 ",
                arrayOf(id)
        )
                .getOrThrow()
                .use {
                    // The same do-while pattern: every row after moveToFirst is appended.
                    if (it.moveToFirst()) {
                        do {
                            creditCardData.put(it.loadObjectFromCursor())
                        } while (it.moveToNext())
                    }
                }

        Result.success(creditCardData)
    }

    /**
     * Load EntryRelation data for the document with the given id
     */
    suspend fun loadRelationData(id: String): Result<JSONArray> = dbm.runInConnection {
        val relationData = JSONArray()

        it.query("SELECT * FROM EntriesRelations WHERE ToDocumentId = ? ", arrayOf(id))
                .getOrThrow()
                .use {
                    if (it.moveToFirst()) {
                        do {
                            relationData.put(it.loadObjectFromCursor())
                        } while (it.moveToNext())
                    }
                }

        return@runInConnection Result.success(relationData)
    }


    /** Sets the document's status field */
    suspend fun updateDocStatus(documentId: String, status: RecordStatus, calcId: Int? = null, jobId: Int? = null)
            : Result<Unit> = dbm
            .runInConnection {
                // The extension takes its arguments in a different order (status, jobId, calcId,
                // documentId), so these must stay aligned with its signature. Null calcId and
                // jobId are passed through as given.
                it.updateDocStatusQuery(status, jobId, calcId, documentId)
            }



    /** Sets the FinDocument's status field */
    suspend fun updateFinDocumentStatus(finDocumentId: String, status: RecordStatus): Result<Unit> = dbm
            .runInConnection {
                // Delegates the status update for the FinDocument row to the connection extension.
                it.updateFinDocumentStatusQuery(status, finDocumentId)
            }


    /**
     * Returns the cash limit of the document when the given value exceeds it, otherwise 0.
     */
    suspend fun checkCashLimit(documentId: String, docValue: Double?): Result<Double> {
        // The result is a limit only when the document exceeds it. In every other case, including
        // a missing limit, the result is 0.0.
        try {

            // A null comparison value is the only input that fails before the database is queried.
            if (docValue == null) {
                return Result.failure("Δεν δόθηκε τιμή σύγκρισης")
            }


            // The limit is 0 unless the payment term's auto-receipt fund account has status 1.
            // Entry kinds 20 and above use the retail limit, and lower kinds use the wholesale
            // limit. Sorting on c.isSystem ascending with limit 1 prefers a company-specific
            // document type over the system company's type.
            val query = "SELECT " +
                    "    CASE WHEN fa.status is null THEN 0 " +
                    "         WHEN fa.status <> 1 THEN 0 " +
                    "         WHEN dt.EntryKind >= 20 THEN s.CashRetailPayLimit " +
                    "          ELSE s.CashWholeSPayLimit " +
                    "     END AS cashLimit " +
                    " FROM documents d " +
                    " LEFT JOIN companies sys on sys.isSystem = 1 " +
                    " LEFT JOIN docTypes dt on dt.DocTypeId = d.DocumentTypeId " +
                    "AND (dt.CompanyId = d.CompanyId or sys.CompanyId = dt.CompanyId) " +
                    " LEFT JOIN companies c on c.CompanyId = dt.CompanyId " +
                    " LEFT JOIN paymentTerms pt on pt.PaymentTermId = d.PaymentTermId and pt.isAutoReceipt = 1 " +
                    " LEFT JOIN fundAccounts fa ON pt.AutoReceiptFuAcId = fa.FundAccountId " +
                    " LEFT JOIN settings s ON d.CompanyId = s.CompanyId " +
                    " WHERE documentId = ? " +
                    " order by c.isSystem asc " +
                    " limit 1"
            // The first column is read as a string and parsed. No row, a null column or
            // non-numeric text all become null here.
            val modifiedCashValue = dbm
                    .runInConnection {
                        val value = it.query(query, arrayOf(documentId))
                                .getOrThrow()
                                .use { if (it.moveToFirst()) it.getString(0) else null }
                        Result.success(value)
                    }
                    .getOrThrow()
                    ?.toDoubleOrNull()
            // Worked cases with a limit of 500: a docValue of 600 gives 500.0, and a docValue of
            // 400 gives 0.0. A limit of 0 or null gives 0.0 for any docValue.
            return when {
                modifiedCashValue == null -> {
                    Result.success(0.0)
                }
                modifiedCashValue > 0.0 && docValue > modifiedCashValue -> {
                    Result.success(modifiedCashValue)
                }
                else -> {
                    Result.success(0.0)
                }
            }

        } catch (e: Exception) {
            // Query and parsing exceptions become failures, since getOrThrow raises inside the
            // try.
            return Result.failure(e)
        }

    }

    /**
     * Get collection info for the given document.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getCollectionInfo(documentId: String,
                                  docType: String,
                                  paymentTerm: String,
                                  collectionId: String,
                                  companyId: String
    ): Result<CollectionData> = dbm
            .runInConnection(block = DocumentRepositoryGetCollectionInfoClosure2(paymentTerm, docType, companyId, documentId, collectionId))

    /**
     * Sets the collection of the given document
     */
    suspend fun setDocumentCollection(documentId: String, collectionId: String): Result<Unit> = execute(
            "Update Documents set FinDocumentId = ? WHERE DocumentId = ?", arrayOf(collectionId, documentId)
    )

    /**
     * Posts the order JSON for ticket computation. fastDoc is passed as the isDrugStoreEntry flag.
     */
    suspend fun computeTicket(order: JSONObject, fastDoc: Boolean = false): Result<Int> {
        val body = order
                .toString()
                .toRequestBody("application/json".toMediaTypeOrNull())

        val response = galaxyRequest { token, deviceId ->
            service
                    .computeTicket(
                            auth = token,
                            deviceId = deviceId,
                            isDrugStoreEntry = fastDoc,
                            body = body
                    )
        }
        // Only on success is the body handed to the closure, which runs on IO. A null from the
        // closure becomes a wrong-response failure. Unsuccessful responses fail with the code,
        // message and getError detail.
        return if (response.isSuccessful) {
            withContext(Dispatchers.IO) {
                DocumentRepositoryComputeTicketIdClosure(AtomicReference(response)).invoke(this)?.let { Result.success(it) }
                    ?: Result.failure(getString("Λήφθηκε λάθος απάντηση"))
            }
        } else {
            Result.failure("${response.code()} : ${response.message()}", getError(response))
        }

    }


    /**
     * Downloads and saves a temp pdf on local storage.
     */
    suspend fun downloadPdf(
            entryId: String,
            origin: Int,
            draft: Boolean = false,
            email: Boolean = false,
            cancelledDocId: String?,
            offline: Boolean = false
    ): Result<File> {

        // The cache name depends only on entryId and draft: suffix d for draft, o otherwise. Calls
        // that differ only in origin, email, cancelledDocId or offline therefore reuse the same
        // file.
        val outFile = File(app.cacheDir, "${entryId}_${if (draft) "d" else "o"}.pdf")

        try {

            // An existing file is returned without contacting the server.
            if (!outFile.exists()) {

                val response = galaxyRequest { token, deviceId ->
                    service
                            .getGalaxyReport(token, deviceId, entryId, origin, draft, email, cancelledDocId, offline)
                }

                if (response.isSuccessful) {
                    // A successful response with no body fails before any file is created.
                    val body = response.body()
                            ?: return Result.failure(getString("Λήφθηκε λάθος απάντηση"))

                    // use closes the response body after its stream has been saved to outFile. The
                    // -1L length is passed unchanged to saveStream.
                    body.use {
                        LogCat.log { it.toString() }

                        fm
                                .saveStream(it.byteStream(), outFile, -1L)
                                .getOrThrow()


                    }
                } else {
                    // The error body is read on IO, falling back to the response message. The
                    // JSONObject parse expects a ResponseStatus object with a Message field. Text
                    // that does not match raises, and the catch below handles it.
                    val error = withContext(Dispatchers.IO) {
                        response.errorBody()?.string() ?: response.message()
                    }
                    val responseStatus = JSONObject(error).getJSONObject("ResponseStatus")
                    return Result.failure("Error ${response.code()}: ${response.message()} - ${responseStatus.getString("Message")}")
                }
            }

            return Result.success(outFile)

        } catch (t: Throwable) {
            // Any throwable removes outFile, so a partly written PDF is not served from the cache
            // on the next call.
            tryIgnored { outFile.delete() }
            return Result.failure(t)
        }
    }


    //Check if a return entry was paid with credit card
    suspend fun isRefundWithCreditCard(documentId: String): Boolean {
        // Counts relations into this document whose source document has a FinDocument line with a
        // non-empty TransactionId. The count also requires entity type 8, relation type 4 and an
        // auto-receipt payment term whose fund account has status 4.
        val query = "SELECT count(*)   FROM entriesRelations er    LEFT JOIN documents d ON er.fromDocumentId = d.documentId    LEFT JOIN companies sys ON sys.isSystem = 1    LEFT JOIN finDocumentLines fdl ON fdl.FinDocumentId = d.FinDocumentId    LEFT JOIN documents td ON td.documentId = er.toDocumentId    LEFT JOIN docTypes dt ON td.documentTypeId = dt.docTypeId AND (td.companyId = dt.companyId OR td.companyId = sys.CompanyId)    LEFT JOIN PaymentTerms pt ON td.PaymentTermId = pt.PaymentTermId    LEFT JOIN FundAccounts fa ON pt.AutoReceiptFuAcID = fa.FundAccountId  WHERE toDocumentId = ? AND " +
                "        fdl.EntityType = 8 AND " +
                "        fdl.TransactionId IS NOT NULL AND " +
                "        fdl.TransactionId <> '' AND " +
                "        er.RelationType = 4 AND " +
                "        pt.IsAutoReceipt = 1 AND " +
                "       fa.Status = 4 "


        // A database failure, no row or a non-numeric count all become 0, so the method returns
        // false instead of failing.
        return (dbm
                .runInConnection {
                    val value = it.query(query, arrayOf(documentId))
                            .getOrThrow()
                            .use { if (it.moveToFirst()) it.getString(0) else null }
                    Result.success(value)
                }
                .getOrNull()
                ?.toIntOrNull() ?: 0) > 0
    }

    /**
     * Resolves the ids to codes in a single query, asks the server for item offers, and maps each
     * offer to FastPolicyData. Any throwable along the way becomes Result.failure.
     */
    suspend fun loadCommercialPolicies(companyId: String, itemId: String, customerId: String, docTypeId: String, warehouseId: String): Result<List<FastPolicyData>> = try {

        // The ids are embedded with toDbVal, not bound as parameters. Left joins keep the company
        // row even when the item, customer, type or warehouse does not match, leaving those codes
        // null.
        val query = "select c.Code as Company, " +
                "i.Code AS Item, " +
                "u.code AS Customer, " +
                "d.Code as DocType, " +
                "w.code as Warehouse " +
                "from companies c " +
                "left join items i on c.CompanyId = i.CompanyId AND i.ItemId = ${itemId.toDbVal()} " +
                "left join customers u ON  u.CustomerId = ${customerId.toDbVal()} " +
                "left join DocTypes d ON d.DocTypeId = ${docTypeId.toDbVal()} " +
                "left join Warehouses w ON w.WarehouseId = ${warehouseId.toDbVal()}" +
                "  where c.CompanyId = ${companyId.toDbVal()} "


        // Missing codes become empty strings. The date is the current device time in yyyy-MM-dd
        // HH:mm:ss.SSS format.
        val params = loadSingleLineQuery(query)
                .getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων")
                .run {
                    ComPolicyParams(
                            compCode = get("Company") ?: "",
                            itemCode = get("Item") ?: "",
                            custCode = get("Customer") ?: "",
                            entryType = get("DocType") ?: "",
                            date = Date().toString("yyyy-MM-dd HH:mm:ss.SSS"),
                            wrhsCode = get("Warehouse") ?: ""
                    )
                }


        // The closure receives the repository and the resolved parameters, and builds the
        // commercial-policy request from them.
        val response = galaxyRequest(request = DocumentRepositoryLoadCommercialPoliciesResponseClosure(this, params))

        if (response.isSuccessful) {
            val rows = response
                    .body()
                    ?.itemOffers

            // A null body, null offers or an empty list are all treated as a no-data error.
            if (rows.isNullOrEmpty()) {
                throw Throwable(getString("Δεν βρέθηκαν δεδομένα εμπορικών πολιτικών"))
            }

            // The id joins the two ids with a plus sign, so discount A1 and rule R2 give A1+R2. A
            // null ruleDescription is shown as a dash.
            Result.success(rows.map {
                FastPolicyData(
                        id = it.dscnID + "+" + it.drulID,
                        dscnID = it.dscnID,
                        drulID = it.drulID,
                        scenario = it.scenario,
                        ruleDescription = it.ruleDescription ?: "-",
                        priority = it.priority,
                        ruleOrder = it.ruleOrder,
                        offerInfo = it.offerInfo
                )
            })


        } else {
            // The HTTP code, message and getError detail are nested as the cause under a general
            // retrieval error.
            throw Throwable("Υπήρξε πρόβλημα κατά τη λήψη δεδομένων", Throwable("${response.code()} : ${response.message()}", getError(response)))
        }


    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * Runs on the injected dispatchers.IO, not the global Dispatchers.IO used elsewhere in this
     * class, so tests can replace it.
     */
    suspend fun completeDelivery(activityId: String, onlyRegister: Boolean): Result<Unit> = withContext(dispatchers.IO) {
        DocumentRepositoryCompleteDeliveryClosure2(this@DocumentRepository, onlyRegister, activityId).invoke(this)
    }

    /**
     * This and the following members forward to openDocs, with withResult turning their values or
     * exceptions into a Result.
     */
    suspend fun getCategoryName(categoryId: String?): Result<String?> = withResult {
        openDocs.getCategoryName(categoryId)
    }

    suspend fun loadRemoteData(finDocTypeId: String?, customerId: String?, finDocumentId: String?): Result<Unit> = withResult {
        openDocs.loadRemoteData(finDocTypeId, customerId, finDocumentId)
    }

    suspend fun loadOpenDocumentsFor(customerId: String, customerSiteId: String?, decimals: Int): Result<List<OpenDocumentRemainderData>> = withResult {
        openDocs.loadOpenDocumentsFor(customerId, customerSiteId, decimals)
    }

    /**
     * A null customer name from openDocs is returned as an empty string.
     */
    suspend fun getCustName(docId: String?, customerId: String?): Result<String> = withResult {
        openDocs.getCustName(docId, customerId).orEmpty()
    }


    /**
     * Loads the open document data for a new line of the given customer.
     * */
    suspend fun loadNewData(customerId: String, customerSiteId: String?, newFinDocLineId: String?, decimals: Int): Result<OpenDocumentLoadData> = withResult {
        // A missing new line id is passed to openDocs as an empty string.
        openDocs.loadNewData(customerId, customerSiteId, newFinDocLineId.orEmpty(), decimals)
    }

    /**
     * Loads the open-document data for an existing line, rounded to the given number of decimals.
     */
    suspend fun loadLineData(id: String, decimals: Int): Result<OpenDocumentLoadData> = withResult {
        openDocs.loadLineData(id, decimals)
    }


}
