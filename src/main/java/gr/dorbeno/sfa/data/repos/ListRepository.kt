/*
 * Backs the list and document screens of the app. It keeps related documents as cached copies
 * named by id under SfaDocuments in the app files area, through fm. It copies those files out
 * through downloadFm and uploads picked files as base64 InsertFile jobs, logging accepted tickets
 * in GalaxyJobs. It also resizes images, looks up an inventory line by barcode and saves list rows
 * into a table. It posts table rows as grouped JSON jobs and deletes a record with its child rows
 * by walking the table schema tree. fetchRelatedDocument must have cached a file before
 * viewRelatedDocument or downloadRelatedDocument can open it, and deleteRelatedDocuments removes
 * every cached copy.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64

import androidx.documentfile.provider.DocumentFile

import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.Job
import gr.dorbeno.sfa.data.api.entities.SourceData
import gr.dorbeno.sfa.data.api.entities.SyncJobs
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableNodeInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.utils.getSafe
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.query.EntityQueryParam

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes two FileManagers: fm goes to the parent and holds the cached copies, while downloadFm is
 * the destination for copied-out files, name collision checks and photo deletion.
 */
class ListRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    private val downloadFm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers = AppDispatchers,
) : AppPrintRepository(app, dm, fm, prefs, client, btm, dispatchers) {

    companion object {
        const val TAG = "ListRepository"
        /**
         * Folder name shared by fm and downloadFm paths, so cached and copied documents use the
         * same relative prefix.
         */
        internal const val SFA_DOCUMENTS = "SfaDocuments"
    }

    /**
     * Marks the van feature as in use and clears the last transfer result, so no earlier outcome
     * is shown for the new session.
     */
    fun startUse() {
        prefs.exVanUse = true
        prefs.exVanLastTransferResult = null
    }

    fun zeroQtyCollection() = prefs.zeroQtyCollection

    /**
     * Only the extension of the stored FileName is used, because the cached copy is named by id.
     * For example, id "42" with FileName "docs/inv.pdf" gives "inv.pdf", then ".pdf", so the check
     * and the save both use "42.pdf". The server is called only when that file is missing.
     */
    suspend fun fetchRelatedDocument(id: String): Result<Unit> = runCatching {
        var fileName = ""
        dbm.openConnection().getOrThrow.use { db ->
            db.query("Select * from RelatedDocuments rd where rd.RelatedDocumentId = ?", arrayOf(id))
                .getOrThrow.use { cursor ->
                    while (cursor.count > 0) {
                        // The loop body runs at most once, so only the first matching row is read,
                        // and with no rows fileName stays empty.
                        cursor.moveToFirst()
                        // A null FileName makes the non-null assertion throw, which ends the
                        // block.
                        fileName = cursor.getString("FileName")!!

                        break
                    }
                }
        }
        fileName = documentFileName(fileName)
        // Passing "" as the fallback means a name with no dot gives no extension, so the cached
        // file is just the id.
        var extension = fileName.substringAfterLast(".","")
        if(extension.isNotEmpty()){
            extension = ".$extension"
        }
        if(!fm.fileExists(id+extension,app.filesDir.path+"/$SFA_DOCUMENTS")){
            val response = galaxyRequest { token, deviceId ->
                service.fetchRelatedDocumentResponse(id, getBearerToken(token), deviceId)
            }
            if (!response.isSuccessful) {
                throw Throwable("${response.code()} : ${response.message()}", getError(response))
            } else {
                // A successful response with no body returns a failure instead of throwing.
                val body = response.body() ?: return Result.failure(getString("Λήφθηκε λάθος απάντηση"))
                body.use {
                    // Closing the body with use after saving releases the connection even when the
                    // save fails.
                    fm.saveStream(body.byteStream(), "$SFA_DOCUMENTS/${id+extension}", calculateSize(response,body) ).getOrThrow
                }
            }
        }
    }
    /**
     * Returns (Name, TagId) pairs sorted by name. A null column becomes the text "null" through
     * toString rather than being skipped.
     */
    suspend fun getTags() : List<Pair<String,String>>{
        var list = ArrayList<Pair<String,String>>()

        dbm.openConnection().getOrThrow.use { db ->
            db.query("Select Name, TagId from Tags order by Name asc", emptyArray())
                .getOrThrow.use { cursor ->
                    while (cursor.moveToNext()) {
                        val tagName =  cursor.getString("Name").toString()
                        val tagId =  cursor.getString("TagId").toString()
                        list.add(Pair(tagName, tagId))
                    }
                }
        }
        // Returns a read-only copy of the list that was built.
        return list.toList()
    }
    /**
     * Runs each step in turn: check the image exists, decode it, resize it, then write it out
     * under filename. Each failing step returns its own message, and a missing image is reported
     * before any decoding is tried.
     */
    fun getResizedBmpUri(uri : Uri, new_width : Int, new_height : Int, filename: String): Result<Uri>{
        if (fm.existsImageUri(uri).value){
            var bitmapResult = fm.getBitmapByUri(uri)
            if(!bitmapResult.hasError){
                var bitmap = bitmapResult.value
                var resizedBitmap = fm.getResizedBitmap(bitmap,new_width,new_height)
                if(!resizedBitmap.hasError){
                    return Result.success(fm.getUriFromBitmap(resizedBitmap.value, filename).value)
                }else {
                    return Result.failure(getString("Δεν ήταν επιτυχής η σμίκρυνση της εικόνας"));
                }
            }else {
                return Result.failure(getString("Δεν ήταν δυνατή η αναπαράσταση της εικόνας από τη δεδομένη διαδρομή / Δεν βρέθηκε η εικόνα"));
            }
        }
        return Result.failure(getString("Δεν βρέθηκε η εικόνα"));
    }
    fun getBitmap(uri : Uri):Result<Bitmap>{
        return fm.getBitmapByUri(uri)
    }
    /**
     * Reads the cached "<id><ext>" written by fetchRelatedDocument, copies it into downloadFm
     * under SfaDocuments with its plain name, and returns a content URI for that copy. A missing
     * or blank name fails before any file is touched.
     */
    suspend fun viewRelatedDocument(id : String): Result<Uri> = runCatching{
        var fileName = ""
        dbm.openConnection().getOrThrow.use { db ->
            db.query("Select * from RelatedDocuments rd where rd.RelatedDocumentId = ?", arrayOf(id))
                .getOrThrow.use { cursor ->
                    while (cursor.count > 0) {
                        cursor.moveToFirst()
                        fileName = cursor.getString("FileName")!!
                        break
                    }
                }
        }
        fileName = documentFileName(fileName)
        if(fileName.isNullOrBlank()) {
            throw MessageThrowable("Σφάλμα κατά τη φόρτωση δεδομένων")
        }
        var extension = fileName.substringAfterLast(".","")
        if(extension.isNotEmpty()) extension = ".$extension"
        val inputStream = fm.openFile("$SFA_DOCUMENTS/${id+extension}").getOrThrow
        downloadFm.saveStream(inputStream, "$SFA_DOCUMENTS/$fileName").getOrThrow
        // The authority string has to match the content provider that serves downloadFm's files,
        // or no URI is produced.
        val uri = downloadFm.getUriForFile(app, "gr.dorbeno.sfa.provider",
            "$SFA_DOCUMENTS/$fileName"
        ).getOrThrow

        uri
    }
    /**
     * Unlike viewRelatedDocument, this saves at the root of downloadFm under a free name from
     * getNextAvailableFileName, so earlier copies are not overwritten, and it returns the chosen
     * name.
     */
    suspend fun downloadRelatedDocument(id : String): Result<String> = runCatching{
        var fileName = ""
        dbm.openConnection().getOrThrow.use { db ->
            db.query("Select * from RelatedDocuments rd where rd.RelatedDocumentId = ?", arrayOf(id))
                .getOrThrow.use { cursor ->
                    while (cursor.count > 0) {
                        cursor.moveToFirst()
                        fileName = cursor.getString("FileName")!!
                        break
                    }
                }
        }
        fileName = documentFileName(fileName)
        if(fileName.isNullOrBlank()) {
            throw MessageThrowable("Σφάλμα κατά τη φόρτωση δεδομένων")
        }
        var newFilename = getNextAvailableFileName(fileName)
        var extension = fileName.substringAfterLast(".","")
        if(extension.isNotEmpty()) extension = ".$extension"

        // The cached input stream is closed by use once the copy finishes or fails.
        fm.openFile("$SFA_DOCUMENTS/${id + extension}").getOrThrow.use { inputStream ->
            downloadFm.saveStream(inputStream, newFilename).getOrThrow
        }
        newFilename
    }
    /**
     * Removes the whole cache folder, so documents must be fetched again before they can be viewed
     * or downloaded.
     */
    fun deleteRelatedDocuments(){
        fm.deleteFolder(SFA_DOCUMENTS)
    }
    suspend fun deletePhotoTaken(filename : String){
        downloadFm.deleteFile(filename)
    }
    // Keeps only the last path segment of a stored document name
    private fun documentFileName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .takeUnless { it == "." || it == ".." } ?: ""
    // Appends "(n)" before the extension until a name not yet present in the download folder is found
    internal fun getNextAvailableFileName(fileName: String): String {
        // For example, if "a.pdf" and "a(1).pdf" exist, the loop returns "a(2).pdf". Only the
        // original name and "(1)" through "(999)" are checked. When all of them exist, counter
        // reaches 1000 and the lookup fails.
        var counter = 0
        val maxAttempts = 1000
        val oldfileName = fileName.substringBeforeLast(".")
        val extension = fileName.substringAfterLast(".")
        var newName = fileName
        while ( counter < maxAttempts) {
            if (!downloadFm.fileExists(newName)) {
                break
            }
            counter++
            newName = oldfileName+"("+counter+")."+extension
        }
        if(counter ==  maxAttempts){
            throw MessageThrowable("Δεν ήταν δυνατή η εύρεση ανοιχτής υποδοχής αρχείου")
        }
        return newName
    }
    /**
     * Reads the whole file at the URI into memory, base64-encodes it and wraps it in a single
     * InsertFile Job keyed by relatedDocumentEntityId. The result of uploadRelatedDocument is
     * returned as is.
     */
    suspend fun sendRelatedDocumentToServer( entity : String,  uri : Uri, newName: String, descr : String, relatedDocumentEntityId: String, tagId: String = ""): Result<Unit> =
        runCatching {
            var inputStream : InputStream? = null
            withContext(Dispatchers.IO) {
                // The stream is opened on the IO dispatcher. A null stream makes the following
                // non-null assertion throw.
                inputStream = app.contentResolver.openInputStream(uri)
            }
            val byteArray : ByteArray? = withContext(Dispatchers.IO) {
                getBytes(inputStream!!)
            }
            var encoded = fm.encodeToString(byteArray!!, Base64.DEFAULT)
            // Only the length of the encoded content is logged, not the content itself.
            LogCat.log { "Entity Content Length: ${encoded.length}" }
            var sourceData = SourceData(encoded, descr, newName, tagId)
            var jobType  = "InsertFile"
            var job = Job(jobType, relatedDocumentEntityId, entity, sourceData)
            val jobs = arrayListOf<Job>()
            jobs.add(job)
            var syncJobs = SyncJobs(jobs)
            return uploadRelatedDocument(entity, syncJobs)
        }
    /**
     * Sends the jobs as JSON, passing the bearer form of the Galaxy token alongside the token and
     * device id that galaxyRequest supplies. Any throwable, including serialization or network
     * errors, is caught and returned as a failure.
     */
    internal suspend fun uploadRelatedDocument( entity: String, data: SyncJobs): Result<Unit> {
        try {
            // The cookie-style "ss-id=" prefix is swapped for "Bearer ", so the rest of the token
            // is passed through unchanged.
            val token = getGalaxyToken().replace("ss-id=", "Bearer ")
            val json =
                moshi.adapter<SyncJobs>(SyncJobs::class.java).toJson(data)
            val body = json.toRequestBody("application/json".toMediaTypeOrNull())
            val response = galaxyRequest { galaxyToken, deviceId ->
                service.sendEntity(galaxyToken, deviceId, token, entity, body)
            }

            // The body is checked before the status code, so a response with no body fails with
            // the same code and message text as an unsuccessful one.
            val tickets = response.body() ?: return Result.failure("${response.code()} : ${response.message()}", getError(response))

            if (!response.isSuccessful) return Result.failure("${response.code()} : ${response.message()}",
                getError(response)
            )
            else {
                tickets.forEach { ticket ->
                    // Status 4 marks a failed ticket, which is not recorded
                    if (ticket.status != 4 && ticket.jobID != null) {
                        // Values follow the column order of the insert below. Missing optional
                        // fields are stored as empty strings, and PostData keeps the request
                        // object's text form together with the endpoint URL.
                        val args = arrayOf<Any?>(
                            ticket.jobID,
                            ticket.entityName,
                            ticket.entityID ?: "",
                            ticket.status,
                            ticket.statusName,
                            ticket.statusText ?: "",
                            ticket.statusDate ?: "",
                            ticket.createdDate ?: "",
                            "${serverUrl}/services/sfa/sync/$entity",
                            data.toString()
                        )
                        // Each accepted ticket is written in its own connection call rather than
                        // in one shared transaction.
                        dbm.runInConnection { db ->
                            db.exec(
                                "insert into GalaxyJobs (JobID,EntityName,EntityID,Status,StatusName,StatusText,StatusDate,CreatedDate,Url,PostData) values (?,?,?,?,?,?,?,?,?,?)",
                                *args
                            )
                        }


                    }
                }
            }
            return Result.success()
        } catch (e: Throwable) {
            e.printStackTrace()
            return Result.failure(e)
        }
    }

    /**
     * Turns the nullable DocumentFile lookup into a Result with a not-found message.
     */
    fun documentFileFromUri(app: Context, uri : Uri): Result<DocumentFile> {
        return fm.getDocumentFileFromSingleUri(app, uri)?.let { Result.success(it) }
            ?: Result.failure(getString("Το αρχείο δεν βρέθηκε"))
    }
    /**
     * Copies in 1024-byte chunks until read returns -1, so the whole content ends up in memory.
     * The stream is left open for the caller.
     */
    internal fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Mutates the entity by replacing its SEARCH parameter with the barcode, then runs the
     * resulting query for one row. It keeps three outcomes apart: a query error, a null result,
     * and an empty map meaning no match.
     */
    suspend fun buildNewInventoryLine(entity: ViewEntity, barcode: String): Result<Map<String, Any?>> {
        entity.replaceQueryParam(EntityQueryParam("SEARCH", barcode))
        val sql = entity.queryInfo.query.toString()
        LogCat.log { sql }
        val res = loadSingleLineQuery(sql)
        val value = res.getOrNull()
        return when {
            res.hasError ->
                Result.failure("Error searching database", res.error)

            value == null ->
                Result.failure(getString("Υπήρξε πρόβλημα κατά την αναζήτηση"))

            value.isEmpty() ->
                Result.success(mapOf())

            else ->
                Result.success( value.toMutableMap<String, Any?>().apply {
                    // A matched row is copied and given AlterQty = 1 as the starting quantity for
                    // the new line.
                    put("AlterQty", BigDecimal.ONE)
                })
        }
    }

    /**
     * Runs inside a transaction, so a throw for any row undoes the clearing and every insert made
     * so far. A null filter keeps existing rows, and an empty filter deletes them all first.
     */
    suspend fun saveListData(entity: ViewEntity, data: List<Map<String, Any?>>, filter: List<String>?): Result<Unit> =
            dbm.runInTransaction { db ->
                val tableName = entity.queryInfo?.table?.name
                val cols = entity.queryInfo?.table?.columns
                if (tableName.isNullOrBlank() || cols.isNullOrEmpty())
                    throw MessageThrowable("Το όνομα του πίνακα αποθήκευσης δεν έχει οριστεί")

                if (filter != null) {
                    if (filter.isNotEmpty()) TODO("clear by field has not yet been implemented")
                    db.exec("delete from $tableName").getOrThrow("Error clearing table")
                }

                // Values are bound by position i + 1, so the placeholders in entity.insertQuery
                // must follow the order of queryInfo.table.columns.
                val statement = db.prepareStatement(entity.insertQuery).getOrThrow("Error preparing save statement")

                data.forEach { row ->
                    statement.clearBindings()
                    // Row keys are matched to column names ignoring case, and a row that lacks any
                    // column throws. A null value binds the column default if there is one, or SQL
                    // NULL if the column allows it, and otherwise throws. Non-null values are
                    // bound as text, so BigDecimal 1 is bound as "1".
                    cols.forEachIndexed { i, col ->
                        val entry = row.entries.find { e -> e.key.equals(col.name, true) } ?: throw Throwable(getString("Δεν βρέθηκε τιμή για τη στήλη %s", col.name))
                        if (entry.value == null && !col.allowNull && col.defaultValue == null)
                            throw Throwable(getString("Σφάλμα κατά την προσπάθεια ανάθεσης κενής τιμής σε μη-κενή στήλη %s", col.name))

                        when {
                            entry.value != null ->
                                statement.bindString(i + 1, entry.value.toString())

                            col.defaultValue != null ->
                                statement.bindString(i + 1, col.defaultValue)

                            else ->
                                statement.bindNull(i + 1)
                        }
                    }
                    db.execStatement(statement).getOrThrow
                }
            }

    /**
     * Loads every row of the table and sends it as jobs. Ordering by the header columns keeps rows
     * with equal header values next to each other, which buildListJson needs because it groups
     * only consecutive rows. No rows is reported as a failure, not as an empty send.
     */
    suspend fun sendList(table: String, headers: List<String>, key: String, isNew: Boolean = true): Result<Unit> {
        val res = dbm.runInConnection { db ->
            val sql = "Select * from $table t" + if (headers.isEmpty()) "" else " order by ${headers.joinToString()}"
            loadQueryData(db, sql) { cursor, i -> cursor.getAny(i) }
        }

        val rows = res.getOrNull() as List<Map<String, Any>>?
        if (res.hasError || rows == null) {
            return Result.failure(getString("Σφάλμα κατά τη φόρτωση δεδομένων"))
        }

        if (rows.isEmpty()) {
            return Result.failure(getString("Δεν βρέθηκαν δεδομένα προς φόρτωση"))
        }

        val jsonBody = buildListJson(rows, table, headers, key, isNew)

        LogCat.log { jsonBody.toString() }

        val sendResult = sendEntity(table, jsonBody, false)

        if (sendResult.hasError) {
            return Result.failure(sendResult.errorMessage, sendResult.error)
        } else {
            return Result.success()
        }
    }

    // Groups rows into one job per key value and, within a job, into line groups per distinct header values
    internal fun buildListJson(data: List<Map<String, Any>>, table:String, headers: List<String>, key: String?, isNew: Boolean): JSONObject {
        val jobs = JSONArray()

        var lastJob: JSONObject? = null
        var sourceData: JSONArray? = null
        var lastLinesData: JSONArray? = null
        var lastByFieldsValue = ""
        // For example, with key "DocId", headers ["Customer"] and rows (1, A, x), (1, A, y), (2,
        // B, z), this builds two jobs. The first is EntityID 1 with SourceData [{Customer A, Lines
        // [{DocId 1, Item x}, {DocId 1, Item y}]}], and the second is EntityID 2. The key column
        // stays in each line.
        data.forEach { row ->
            val lastEntityId = lastJob?.getSafe("EntityID") //lastId
            // The key is looked up by exact name, while headers are matched ignoring case. A
            // missing key becomes JSON null.
            val keyValue: Any = row[key] ?: JSONObject.NULL

            // A new job starts whenever the key differs from the previous row's, so the same key
            // seen again later opens a second job.
            if (lastEntityId == null || keyValue != lastEntityId) {
                lastJob = JSONObject()
                jobs.put(lastJob)
                lastJob!!.put("EntityID", keyValue)
                lastJob!!.put("EntityName", table)
                if (isNew) {
                    lastJob!!.put("Action", "Insert")
                } else {
                    lastJob!!.put("Action", "Update")
                }

                sourceData = JSONArray()
                lastJob!!.put("SourceData", sourceData)
                // Resetting here makes the first row of a new job open a new header group even
                // when its header values match the previous job's.
                lastByFieldsValue = ""
            }

            val restByFieldsValue = headers.map { field ->
                row.entries.find { e -> e.key.equals(field, true) }?.value
            }

            // The header values are joined with a separator into one string that identifies the
            // group.
            val byFieldsValue = restByFieldsValue.joinToString("@|@")

            // With no headers the joined value is always empty, so this branch runs for every row
            // and lines go straight into SourceData.
            if (lastByFieldsValue.isEmpty() || byFieldsValue != lastByFieldsValue) {

                if (headers.isEmpty()) {
                    lastLinesData = sourceData
                } else {
                    lastLinesData = JSONArray()

                    val headerJson = JSONObject()
                    for (field in headers) {
                        val entry = row.entries.find { e -> e.key.equals(field, true) }
                        headerJson.put(field, entry?.value ?: JSONObject.NULL)
                    }
                    headerJson.put("Lines", lastLinesData)
                    sourceData!!.put(headerJson)
                }
                lastByFieldsValue = byFieldsValue
            }

            val lineJson = JSONObject()
            for (entry in row.entries) {
                // Header fields are removed from each line, ignoring case, because they already
                // appear in the group object.
                if (headers.none { it.equals(entry.key, true) }) {
                    lineJson.put(entry.key, entry.value)
                }
            }

            lastLinesData!!.put(lineJson)
        }
        val root = JSONObject()
        root.put("Jobs", jobs)
        return root
    }
    /**
     * Deletes the record and its descendants in one transaction, so a failure at any level leaves
     * every table untouched. The returned count covers only the top-level table.
     */
    suspend fun deleteDocument(
        tableName: String,
        id: String,
    ): Result<Int> {
        var deletedRows = 0
        val res = dbm.runInTransaction { db ->
            val tableNode = loadTableSchema(tableName).getOrThrow
            deletedRows = deleteRows(db, tableNode, null, id)
        }
        if (res.hasError) {
            return Result.failure(res.errorMessage, res.error)
        } else {
            return Result.success(deletedRows)
        }
    }
    //Returns deletedRows
    private suspend fun deleteRows(db: Database, tableNode: TableNodeInfo, parent: TableInfo?, id: String) : Int {
        // Requires exactly one primary key, and for child tables exactly one foreign key to the
        // parent. The top table is filtered by primary key and each child by its foreign key. When
        // a RecordStatus column exists, only rows with status up to NEW are touched.
        val table = tableNode.table

        if (table.columns.count { it.primaryKey } != 1) {
            throw Throwable(getString("Ο πίνακας %s περιέχει περισσότερα από 1 πρωτεύον κλειδιά, αυτή η λειτουργία δεν υποστηρίζεται ακόμα", table.name))
        }

        val primaryKey = table.columns.find { it.primaryKey }
            ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση του πρωτεύοντος κλειδιού του πίνακα %s", table.name))


        val hasRecordStatus = table.columns.any { it.name.equals("RecordStatus", true) }

        val whereClause = when {
            parent != null -> {
                if (table.foreignKeys.count { it.reference.equals(parent.name, true) } != 1) {
                    throw Throwable(getString("Ο πίνακας %s πρέπει να έχει μόνο μία αναφορά στο %s", table.name, parent.name))
                }
                val fk = table.foreignKeys.find { it.reference.equals(parent.name, true) }
                    ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση ξένου κλειδιού από τον πίνακα %s προς τον %s", table.name, parent.name))
                "${fk.field} = '$id'"
            }
            else -> {
                "${primaryKey.name} = '$id'"
            }
        } + if (hasRecordStatus) " AND `RecordStatus` <= ${RecordStatus.NEW.value}" else ""

        val sql = "SELECT ${primaryKey.name} from ${table.name} WHERE $whereClause"

        // The keys are read before the delete so the child tables can still be reached once these
        // rows are gone. For example, deleting order A1 removes the lines where OrderId is 'A1',
        // then the children of each line by that line's key.
        val data = loadQuery(db, sql).getOrThrow

        LogCat.log { "Deleting from ${table.name} where $whereClause" }
        val deletedCount = db.delete(table.name, whereClause).getOrThrow

        for (row in data) {

            val keyEntry = row.entries.firstOrNull()
                ?: throw Throwable(getString("Το κλειδί %s του πίνακα %s δεν έχει τιμή", primaryKey.name, table.name))

            // Key values must be strings, or the cast throws and the transaction is undone.
            val key = keyEntry.value as String?
                ?: throw Throwable(getString("Το κλειδί %s του πίνακα %s δεν έχει τιμή", primaryKey.name, table.name))

            for (child in tableNode.children) {
                deleteRows(db, child, table, key)
            }
        }

        // Child deletions are not added, so only this table's delete count is returned.
        return deletedCount.toInt()
    }
}
