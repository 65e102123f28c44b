/*
 * Syncs a local SQLite database with the server and imports server data into it. Entity JSON is
 * fetched as streams through galaxyRequest and saved under the sync folder. It is then parsed
 * token by token into rows that are inserted with prepared statements. startImport fills
 * loadedInfo and statements and opens the transaction, importSyncFile or importSyncStream use that
 * shared state for every row, and finishImport commits; syncFinished clears the state and records
 * timestamps. replaceDB renames the working database to test.db, and moveUsedDocuments attaches
 * that file to copy locally used rows back into the new database.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement
import android.os.Environment
import android.util.JsonReader
import android.util.JsonToken
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.GalaxyConfig
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import gr.dorbeno.sfa.data.api.entities.LoginCredentials
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.SchemaInfo
import gr.dorbeno.sfa.data.db.SyncIgnore
import gr.dorbeno.sfa.data.db.SyncIgnores
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableStatement
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FileSource
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import kotlin.jvm.internal.Ref
import gr.dorbeno.sfa.data.repos.entities.DataImportError
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.sync.schema.SchemaHandler
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.ui.io.PositionalReader
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.tryTimes
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.math.BigDecimal
import java.util.Stack
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Besides the server calls, the instance keeps import state between calls, so one instance should
 * drive a single sync at a time.
 */
class ServiceRepositoryImpl(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    dispatchers: IDispatchers,
    private val dbName: String
) : AppRepository(app, dm, fm, prefs, client, BTManager(app), dispatchers),
    ServiceRepository {

    /**
     * Describes the database named by dbName; downloadConfig, startImport, moveUsedDocuments and
     * createEmptyDb all open connections through it.
     */
    private val dbInfo = DBInfo(dbName, DBManager.DATABASE_VERSION)
    /**
     * Stays 0 until syncStarted runs in this instance; buildSummary uses 0 to fall back to the
     * timestamps stored in prefs.
     */
    private var startTime: Long = 0
    /**
     * Filled by startImport with one TableInfo per table that returned info; importSyncStream
     * searches it by case-insensitive name.
     */
    internal val loadedInfo = mutableListOf<TableInfo>()
    /**
     * Prepared insert statements keyed by the lowercased table name; insertData looks them up with
     * the same toLower, so both sides must lower the name the same way.
     */
    internal val statements = mutableMapOf<String, SQLiteStatement>()

    companion object {
        // Relative folder passed to the file manager for saved entity files; deleteSyncFile,
        // saveStream, importSyncFile and clearSyncFolder all build paths under it.
        private const val SYNC_FOLDER = "sync"
    }

    override fun getStreamDataToDb(): Boolean {
        return prefs.streamImport
    }

    override fun syncStarted() {
        startTime = System.currentTimeMillis()
    }

    override fun syncFinished(successFully: Boolean) {
        // State is cleared even on a failed sync, so statements from a finished transaction are
        // never reused by a later import.
        loadedInfo.clear()
        statements.clear()
        if (!successFully) return
        prefs.syncStartTimestamp = startTime
        prefs.lastSyncTimeStamp = System.currentTimeMillis()
        // runBlocking is used because this override is not suspending, so the calling thread waits
        // while schema.info is loaded and parsed.
        val schemaInfo: Result<SchemaInfo> = runBlocking {
            tryCall {
                val fileName = "anew/schema/schema.info"
                // The configuration loader picks the source: the SFA folder, the working directory
                // or the bundled assets, in that order.
                val (fileSource, source) = getConfigurationFilePath(fileName).getOrThrow
                val content = fm.loadFileData(source, fileSource, true).getOrThrow
                Result.success(
                    moshi.adapter(SchemaInfo::class.java).lenient().fromJson(content)
                        ?: throw Throwable("Error while reading $fileName")
                )
            }
        }
        // If schema.info cannot be located or parsed, lastSchemaVersion keeps its previous value,
        // while both sync timestamps are still updated.
        if (!schemaInfo.hasError)
            prefs.lastSchemaVersion = schemaInfo.value.version
    }

    override suspend fun getSnackbarDuration(): String? = prefs.snackbarDuration

    override suspend fun getSyncStartTime(): Long {
        return prefs.syncStartTimestamp
    }

    override suspend fun getSyncDurationTime(): Long {
        // Both timestamps are written together in syncFinished, so this is the length of the last
        // successful sync in milliseconds.
        return prefs.lastSyncTimeStamp - prefs.syncStartTimestamp
    }

    override suspend fun deleteSyncFile(fileName: String): Result<Unit> {
        return fm.deleteFile("$SYNC_FOLDER/$fileName")
    }

    override suspend fun getSyncIgnored(): Result<SyncIgnores> {
        // A file whose JSON parses to null becomes a failure through the thrown Throwable, which
        // tryCall wraps as the result.
        return tryCall {
            val fileName = "anew/schema/ignore.sync"
            val (fileSource, source) = getConfigurationFilePath(fileName).getOrThrow
            val content = fm.loadFileData(source, fileSource, true).getOrThrow
            Result.success(
                moshi.adapter(SyncIgnores::class.java).lenient().fromJson(content)
                    ?: throw Throwable("Error while reading $fileName")
            )
        }
    }

    override suspend fun getEntities(): Result<List<GalaxyEntity>> {
        // galaxyRequest supplies the token and device values that the service call needs.
        val resp = galaxyRequest { token, device ->
            service.getEntities(token, device)
        }
        if (resp.isSuccessful) {
            return Result.success(resp.body()!!)
        } else {
            // The HTTP code and message form the failure text, and getError(resp) is passed along
            // as its cause.
            return Result.failure("${resp.code()} : ${resp.message()}", getError(resp))
        }
    }

    override suspend fun downloadConfig(): Result<Unit> {
        return Result.tryCatch {
            val resp = galaxyRequest { token, device ->
                service.getConfig(token, device)
            }
            val serverConfig: GalaxyConfig
            if (resp.isSuccessful) {
                // Only the first config of the returned list is applied; an empty list throws
                // inside tryCatch and becomes a failure.
                serverConfig = resp.body()!!.first()
            } else {
                throw Throwable("${resp.code()} : ${resp.message()}", getError(resp))
            }
            // The config is executed inside one transaction, so getOrThrow turns a failed block
            // into a failure of the whole call.
            dbm.runInTransaction(dbInfo) { tr ->
                tr.execBlock(serverConfig, Ref.ObjectRef<String>().apply { element = "" })
            }.getOrThrow
            Result.success()
        }
    }

    override suspend fun getProfiles(): Result<List<GalaxyProfile>> {
        val resp = galaxyRequest { token, device ->
            service.getProfiles(token, device)
        }
        if (resp.isSuccessful) {
            return Result.success(resp.body()!!)
        } else {
            return Result.failure("${resp.code()} : ${resp.message()}", getError(resp))
        }
    }

    override suspend fun startImport(): Result<Transaction> {
        return tryCall {
            // Leftover state from an earlier import is dropped before tables are read again.
            loadedInfo.clear()
            statements.clear()
            val tr = dbm.openConnection(dbInfo).getOrThrow
            val tables = tr.getTableNames().getOrThrow
            tables.forEach { tableName ->
                val tableInfo = tr.getTableInfo(tableName).getOrThrow ?: return@forEach
                loadedInfo.add(tableInfo)
                statements[tableInfo.name.toLower()] =
                    tr.prepareStatement(TableStatement.Insert, tableInfo).getOrThrow
            }
            // Turning off synchronous writes and keeping the journal in memory speeds up bulk
            // inserts, at the cost of durability if the process dies mid-import.
            tr.exec("PRAGMA synchronous = OFF").getOrThrow
            // journal_mode returns a result row, so it is run as a query, and the empty use block
            // closes the cursor.
            tr.query("PRAGMA journal_mode = MEMORY", emptyArray()).getOrThrow.use {}
            // The returned Transaction must be passed to finishImport to commit the inserted rows.
            tr.beginTransaction()
        }
    }

    override suspend fun finishImport(transaction: Transaction): Result<Unit> {
        // Only commits; this method has no rollback path.
        return transaction.commit()
    }

    /**
     * The returned stream is owned by the caller; saveStream and importSyncStream both close it.
     */
    override suspend fun getEntityStream(table: String, params: Map<String, String>): Result<InputStream> {
        return try {
            val resp = galaxyRequest { token, device ->
                service.getEntity(token, device, table, params)
            }
            if (resp.isSuccessful) {
                resp.body()?.byteStream()?.let {
                    Result.success(it)
                } ?: Result.failure(app.getString(R.string.invalid_server_response))
            } else {
                Result.failure("${resp.code()} : ${resp.message()}", getError(resp))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Result.failure(app.getString(R.string.error_retrieving_table, table), t)
        }
    }

    override suspend fun saveStream(stream: InputStream, file: String): Result<Long> {
        return try {
            // use closes the network stream whether or not saving succeeds.
            stream.use {
                fm.saveStream(it, "$SYNC_FOLDER/$file")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Result.failure(app.getString(R.string.error_saving_file), t)
        }
    }

    override suspend fun importSyncFile(
        table: String,
        file: String,
        db: Database,
        ignored: List<SyncIgnore>
    ): Result<DataImportResult> {
        try {
            val path = "${SYNC_FOLDER}/$file"
            val size = fm.getFileSize(path).getOrThrow
            // Files of up to three bytes, such as an empty JSON array, are treated as holding no
            // records and are not parsed.
            if (size <= 3) {
                return Result.success(DataImportResult())
            }
            // importSyncStream also closes the stream in its finally block, so it is closed twice;
            // both closes happen on the same object.
            fm.openFile(path).getOrThrow.use {
                return importSyncStream(table, it, db, ignored)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            return Result.failure(t)
        }
    }

    /**
     * Parses the JSON as a stream with a stack of frames: each array pushes a frame named after
     * the last property name, and each object inside it gathers fields into that frame. For
     * [{"id":1,"lines":[{"id":7}]}] read as table Documents, the "lines" array pushes a lines
     * frame, {"id":7} is inserted into lines first, then {"id":1} into documents. Nested array
     * keys are never stored in the parent row.
     */
    override suspend fun importSyncStream(
        table: String,
        stream: InputStream,
        db: Database,
        ignored: List<SyncIgnore>
    ): Result<DataImportResult> {
        val res = DataImportResult()
        // Closed in the finally block in the order stream, position reader, JSON reader, inside
        // tryIgnored.
        val closeables = mutableListOf<Closeable>()
        return try {
            closeables.add(stream)
            val posReader = PositionalReader(stream)
            closeables.add(posReader)
            val reader = JsonReader(posReader)
            closeables.add(reader)
            val stack = Stack<ParserObject>()
            // Starts as the table name, so the outermost array's frame targets the file's own
            // table.
            var lastName = table.toLower()
            loop@ do {
                // Each blocking reader call is moved to the IO dispatcher one token at a time.
                val token = withContext(dispatchers.IO) { reader.peek() }
                when (token) {
                    JsonToken.BEGIN_ARRAY -> {
                        withContext(dispatchers.IO) { reader.beginArray() }
                        stack.push(ParserObject(lastName))
                    }
                    JsonToken.END_ARRAY -> {
                        withContext(dispatchers.IO) { reader.endArray() }
                        stack.pop()
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        withContext(dispatchers.IO) { reader.beginObject() }
                        // A fresh map starts each row; a top-level object with no enclosing array
                        // finds an empty stack, and the thrown exception ends in Result.failure.
                        stack.peek().data = mutableMapOf()
                    }
                    JsonToken.END_OBJECT -> {
                        withContext(dispatchers.IO) { reader.endObject() }
                        val tableName = stack.peek().name
                        val tableData = stack.peek().data
                        // Frame names are lowercased, so the match ignores case against the
                        // TableInfo names.
                        val tableInfo = loadedInfo.firstOrNull { it.name.equals(tableName, true) }
                        val ignoredMessages = ignored.filter { it.table.equals(tableName, true) }.flatMap { it.messages }
                        if (tableInfo == null) {
                            res.newError(
                                DataImportError(
                                    tableName,
                                    "",
                                    posReader.position,
                                    "Error loading table info $tableName"
                                )
                            )
                        } else if (!tableData.isNullOrEmpty()) {
                            //collect errors if insert fails
                            val statement = insertData(tableInfo, db, tableData)
                            if (statement.hasError) {
                                // The value of the first primary-key column in the row labels the
                                // error, or "No Key" when the table has none or the row lacks it.
                                val keyField = tableInfo.columns.firstOrNull { it.primaryKey }?.let {
                                    tableData[it.name]
                                }?.toString() ?: "No Key"
                                val errorMessage = statement.errorMessage
                                // A failure whose message contains any ignored text for this
                                // table, ignoring case, is neither reported nor counted.
                                val skip = ignoredMessages.any { errorMessage.contains(it, true) }
                                if (!skip) {
                                    res.newError(
                                        DataImportError(
                                            "$table.json - $tableName",
                                            keyField,
                                            posReader.position,
                                            statement.errorMessage
                                        )
                                    )
                                }
                            } else {
                                res.increment(tableName)
                            }
                        }
                        // Clearing the map makes values found outside any object report "Could not
                        // load saved ..." errors instead of leaking into the next row.
                        stack.peek().data = null
                    }
                    JsonToken.NAME -> {
                        // Lowercased so that map keys and frame names share one case.
                        lastName = withContext(dispatchers.IO) { reader.nextName() }.toLower()
                    }
                    JsonToken.STRING -> {
                        val tableData = stack.peek().data
                        val value = withContext(dispatchers.IO) { reader.nextString() }
                        if (tableData == null) {
                            res.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved string value for $lastName"
                                )
                            )
                        } else {
                            tableData[lastName] = value
                        }
                    }
                    JsonToken.NUMBER -> {
                        val tableData = stack.peek().data
                        // The number is read as text so BigDecimal keeps its exact digits; "0.1"
                        // stays 0.1 and is not rounded through a double.
                        val value = withContext(dispatchers.IO) { reader.nextString() }
                        if (tableData == null) {
                            res.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved number value for $lastName"
                                )
                            )
                        } else {
                            tableData[lastName] = BigDecimal(value)
                        }
                    }
                    JsonToken.BOOLEAN -> {
                        val tableData = stack.peek().data
                        val value = withContext(dispatchers.IO) { reader.nextBoolean() }
                        if (tableData == null) {
                            res.newError(
                                DataImportError(stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved boolean value for $lastName")
                            )
                        } else {
                            tableData[lastName] = value
                        }
                    }
                    JsonToken.NULL -> {
                        val tableData = stack.peek().data
                        withContext(dispatchers.IO) { reader.nextNull() }
                        if (tableData == null) {
                            res.newError(
                                DataImportError(
                                    stack.peek().name, "", posReader.position,
                                    "Could not load saved null value for $lastName"
                                )
                            )
                        } else {
                            tableData[lastName] = null
                        }
                    }
                    JsonToken.END_DOCUMENT -> {
                        // Records the reader position at the end of the document as the received
                        // length.
                        res.receivedDataLength = posReader.position
                        break@loop
                    }
                }
            } while (true)
            // The result is success even when rows failed; those failures are carried in
            // res.errors.
            Result.success(res)
        } catch (t: Throwable) {
            t.printStackTrace()
            Result.failure(t)
        } finally {
            tryIgnored { closeables.forEach { it.close() } }
        }
    }

    override suspend fun buildSummary(results: List<DataImportResult>): Result<Unit> {
        // When syncStarted ran in this instance, the duration runs from startTime to now;
        // otherwise the stored sync timestamps are used. For example, startTime 1000 and now 6000
        // gives 5000 ms, which is then prettified.
        val start = if (startTime == 0L) prefs.syncStartTimestamp else startTime
        val end = if (startTime != 0L) {
            System.currentTimeMillis()
        } else prefs.lastSyncTimeStamp

        val errors = results.flatMap { it.errors }
        val str = StringBuilder()
        str.append(app.getString(R.string.sync_duration)).append(": ")
            .append(DateTimeUtils.prettifyDuration(end - start))
            .appendln().appendln()
        val totals = mutableMapOf<String, Int>()
        results.flatMap { it.records.entries }.forEach {
            // Counts are summed per table across all results; Items 10 in one result and Items 5
            // in another prints "Items: 15".
            totals[it.key] = (totals[it.key] ?: 0) + it.value
        }
        // Tables are listed in alphabetical key order.
        totals.entries.asSequence().sortedBy { it.key }.forEach {
            str.append(" ").append(it.key).append(": ").append(it.value).appendln()
        }
        if (errors.any()) str.appendln().append(app.getString(R.string.sync_warnings))
        // trim drops the trailing blank lines, and the summary is saved even when errors follow.
        prefs.lastSyncDetails = str.toString().trim()
        if (!errors.any()) return Result.success()
        // Errors are written to the error database in a single transaction by the closure.
        return dbm.runInTransaction(errorDbInfo, block = ServiceRepositoryImplBuildSummaryClosure6(errors))
    }

    override suspend fun replaceDB(): Result<Unit> {
        // When the working database is already test.db there is nothing to rename.
        if (dbName == "test.db") return Result.success()
        val mainDb = app.getDatabasePath(dbName)
        val syncDb = app.getDatabasePath("test.db")
        val journal = app.getDatabasePath("test.db-journal")
        // Any earlier test.db and its journal are deleted first so the rename can take that name.
        if (syncDb.exists()) syncDb.delete()
        if (journal.exists()) journal.delete()
        // Rename errors go through an empty onError block, and the Result is returned unchanged.
        return fm.renameFile(mainDb, syncDb).onError {
        }
    }

    @Throws(SQLiteException::class)
    override suspend fun moveUsedDocuments(): Result<Unit> {
        if (dbName == "test.db") return Result.success()
        // For each table from getUsedDocumentTables that exists in the attached source, copies the
        // columns both databases share. An empty filter deletes the target table first so the
        // source copy replaces it fully. A filter instead inserts or replaces only the matching
        // rows, then copies child rows that belong to those parents.
        return dbm.runInConnection(dbInfo) { tr ->
            try {
                tr.exec("ATTACH DATABASE '${app.getDatabasePath("test.db")}' as source ").getOrThrow
                val movedTables = getUsedDocumentTables()
                movedTables.forEach { t ->
                    val parentTableName = t.key.tableName
                    val exists = tr.scalarInt(
                        "select count(*) from source.sqlite_master WHERE type='table' AND lower(name)='${parentTableName.toLower()}'",
                        emptyArray()
                    ).getOrThrow
                    // Only an explicit count of 0 skips the table; a null count is treated as
                    // present.
                    if (exists == null || exists != 0) {
                        val filter = if (t.value.isEmpty()) "" else "where ${t.value}"
                        val targetName = "main.\"${parentTableName}\""
                        val sourceName = "source.\"${parentTableName}\""
                        val parentColumns =
                            getCommonColumns(tr, targetName, sourceName).joinToString("\",\"","\"","\"")
                        if (filter.isEmpty()) {
                            tr.exec("delete from $targetName").getOrThrow
                        }
                        tr.exec("insert or replace into $targetName($parentColumns ) select $parentColumns from $sourceName $filter").getOrThrow
                        t.key.childEntities.forEach { ch ->
                            val childTableName = ch.tableName
                            val childTargetName = "main.\"${childTableName}\""
                            val childSourceName = "source.\"${childTableName}\""
                            val childCols =
                                getCommonColumns(
                                    tr,
                                    childTargetName,
                                    childSourceName
                                ).joinToString("\",\"","\"","\"")
                            // An empty column list still yields the two quote characters, so a
                            // length of 2 or less means the child table has no shared columns and
                            // is skipped.
                            if (childCols.length <= 2) return@forEach
                            // Child rows are chosen by ownField matching the foreignField of the
                            // parent rows that pass the same filter in the source.
                            val childQuery = "insert or replace into $childTargetName ($childCols)" +
                                    "              select $childCols from $childSourceName " +
                                    "                        where  \"${ch.ownField}\" in ( " +
                                    "                                 select \"${ch.foreignField}\" from $sourceName $filter)"
                            tr.exec(childQuery).getOrThrow
                        }
                    }
                }
                Result.success()
            } finally {
                // DETACH runs in finally so the source is released even if a copy fails.
                tr.exec("DETACH DATABASE source").getOrThrow
            }
        }
    }

    override suspend fun logWithProfile(profileId: String): Result<Unit> {
        return try {
            // The login reuses the user, password and device stored in prefs, with the chosen
            // profile added.
            val cred = LoginCredentials(
                prefs.lastUser,
                prefs.lastPassword,
                prefs.deviceId,
                profileId
            )
            val resp = tryTimes {
                service.login(cred)
            }
            var error: PostError? = null
            try {
                val errBody = resp.errorBody()?.string()
                if (errBody != null) {
                    // Parsing "{}" gives a PostError with only default fields; an error body equal
                    // to it carries nothing useful and is ignored.
                    val empty = moshi.adapter(PostError::class.java).fromJson("{}")
                    val parsed = moshi.adapter(PostError::class.java)
                        .fromJson(errBody)
                    if (empty != parsed) {
                        error = parsed
                    }
                }
            } catch (e: Exception) {
            }
            when {
                resp.isSuccessful -> {
                    extractGalaxyToken(resp)
                    Result.success()
                }
                // 401, 403 and 404 map to fixed messages; other failures prefer the server's
                // message when the body held one.
                resp.code() == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    Result.failure(app.getString(R.string.invalid_user_name_or_password))
                }
                resp.code() == HttpURLConnection.HTTP_FORBIDDEN -> {
                    Result.failure(app.getString(R.string.device_inactive))
                }
                resp.code() == HttpURLConnection.HTTP_NOT_FOUND -> {
                    Result.failure(app.getString(R.string.no_server_connection))
                }
                else -> {
                    Result.failure(error?.response?.message ?: app.getString(R.string.error_login))
                }
            }
        } catch (t: Exception) {
            // Exceptions from the request itself become failures carrying their message, or the
            // generic login text.
            Result.failure(t.message ?: app.getString(R.string.error_login))
        }
    }

    override suspend fun createEmptyDb(): Result<Unit> {
        return createEmptyDatabase(dbInfo)
    }

    override suspend fun clearSyncFolder(): Result<Unit> {
        return Result.tryCatch {
            // The first database file whose name starts with dbName, ignoring case, is deleted, so
            // at most one matching file is removed per call.
            if (dbName != "test.db") {
                app.databaseList()
                    .firstOrNull { it.startsWith(dbName, true) }
                    ?.let {
                        app.getDatabasePath(it).delete()
                    }
            }
            fm.deleteFolder(SYNC_FOLDER)
            Result.success()
        }
    }

    /**
     * Maps each table to the SQL condition, without "where", that picks rows to keep from the old
     * database; an empty string means the whole table is replaced. getEntityByName with !! throws
     * if the schema tree lacks that entity.
     */
    internal fun getUsedDocumentTables(): Map<SchemaTableNode, String> {
        val movedTables = hashMapOf<SchemaTableNode, String>()
        val sTree = SchemaHandler.createSchemaTree()
        movedTables[SchemaTableNode("Numberings", "NumberingId")] = " Usage in (2,3) "
        movedTables[sTree.getEntityByName("Documents")!!] =
            "InUse = 1 OR RecordStatus = ${RecordStatus.NEW.value} OR RecordStatus = ${RecordStatus.OFFLINE_FINAL.value} "
        movedTables[sTree.getEntityByName("FinDocuments")!!] =
            "InUse = 1 OR RecordStatus = ${RecordStatus.NEW.value} OR RecordStatus = ${RecordStatus.OFFLINE_FINAL.value} OR FinDocumentId IN " +
                "  (SELECT FinDocumentId from Documents where RecordStatus = ${RecordStatus.OFFLINE_FINAL.value})"
        movedTables[SchemaTableNode("UseItemBalance", null)] = ""
        movedTables[SchemaTableNode("UseCustomerBalance", null)] = ""
        // Keeps only items whose CompanyItemId appears in UseItemBalance but has no matching Items
        // row in the join.
        movedTables[SchemaTableNode("Items", "CompanyItemId")] =
            "CompanyItemId in (select uib.ItemCompanyId from UseItemBalance uib left outer join Items i on uib.ItemCompanyId = i.CompanyItemId where i.CompanyItemId is null)"
        movedTables[SchemaTableNode("CompanyDefaults", null)] = ""
        movedTables[SchemaTableNode("UseCustomerDocuments", null)] = ""
        movedTables[SchemaTableNode("IncomingMessages", null)] = ""
        movedTables[SchemaTableNode("PhysicalCntMob", null)] = ""
        movedTables[sTree.getEntityByName("Activities")!!] =
            "RecordStatus in (${RecordStatus.NEW.value},${RecordStatus.MODIFIED.value} )"
        return movedTables
    }

    /**
     * WHERE 0 = 1 returns no rows, only the column names; a missing table yields an empty list, so
     * common columns are empty too.
     */
    private suspend fun getColumns(db: Database, table: String): List<String> {
        try {
            val columnsQuery = "select * from $table where 0 = 1"
            return db.query(columnsQuery, emptyArray()).getOrThrow.use { it.columnNames.toList() }
        } catch (e: SQLiteException) {
            if (e.message?.startsWith("no such table") == true)
                return emptyList()
            throw e
        }
    }

    private suspend fun getCommonColumns(db: Database, table1: String, table2: String): List<String> {
        val t1Columns = getColumns(db, table1)
        val t2Columns = getColumns(db, table2)
        // intersect keeps the order of the first table's columns.
        return t1Columns.intersect(t2Columns).toList()
    }

    /**
     * Binds one value per column in TableInfo order at SQLite's 1-based positions, matching the
     * prepared insert. A missing or null value falls back to the column default, then to NULL.
     * Every other value is bound as text: BigDecimal 12.50 becomes "12.50" and true becomes
     * "true".
     */
    private suspend fun insertData(
        info: TableInfo,
        database: Database,
        tableData: Map<String, Any?>
    ): Result<Unit> {
        return Result.tryCatch {
            val statement = statements[info.name.toLower()]
                ?: throw Throwable("Error loading statement for ${info.name}")
            // The statement is reused for every row, so earlier bindings are cleared first.
            statement.clearBindings()
            info.columns.forEachIndexed { i, column ->
                val value = tableData[column.name]
                val defaultValue = column.defaultValue
                if (value != null) {
                    statement.bindString(i + 1, value.toString())
                } else if (defaultValue != null) {
                    statement.bindString(i + 1, defaultValue)
                } else {
                    statement.bindNull(i + 1)
                }
            }
            database.execStatement(statement)
        }
    }

    /**
     * One parser frame: the table name for the current array, and the row being gathered; data is
     * null between objects.
     */
    private class ParserObject(
        val name: String, var data: MutableMap<String, Any?>? = null
    )
}
