/*
 * Runs a sync for the local database named by dbName. It fetches entity lists, profile lists and
 * per-table data streams from the remote service, saves them under a sync folder, and streams
 * their JSON into SQLite through one prepared insert statement per table. startImport must run
 * before importSyncFile or importSyncStream, because it fills loadedInfo and statements, which the
 * END_OBJECT handling and insertData read; syncFinished clears both and, on success, stores
 * timestamps and the schema version in prefs. buildSummary merges per-file import results into
 * stored summary text and writes any errors to the error database. replaceDB renames the current
 * database to test.db, and moveUsedDocuments then attaches that file as source and copies the rows
 * chosen by getUsedDocumentTables into the new database.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement
import android.util.JsonReader
import android.util.JsonToken
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.SyncIgnore
import gr.dorbeno.sfa.data.db.SyncIgnores
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableStatement
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.DataImportError
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.sync.schema.SchemaHandler
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.ui.io.PositionalReader
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.tryIgnored
import java.io.Closeable
import java.io.InputStream
import java.math.BigDecimal
import java.util.Stack
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds its own BTManager from app. dbName sets the DBInfo used for every connection here, and
 * when it equals test.db, replaceDB, moveUsedDocuments and clearSyncFolder skip their
 * database-file work.
 */
class SyncServiceRepository(app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences, client: IClient, private val dbName: String) : AppRepository(app, dm, fm, prefs, client, BTManager(app)) {

    /**
     * Every open, transaction and batch in this class targets dbName at
     * DBManager.DATABASE_VERSION.
     */
    private val dbInfo = DBInfo(dbName, DBManager.DATABASE_VERSION)

    /**
     * Filled by startImport with one TableInfo per table whose info loads. importSyncStream looks
     * names up here ignoring case, and a table missing from it produces an 'Error loading table
     * info' import error.
     */
    internal val loadedInfo = mutableListOf<TableInfo>()
    /**
     * Insert statements keyed by lower-cased table name. insertData lowers info.name the same way,
     * so the keys must stay lower case; startImport and syncFinished both clear the map.
     */
    internal val statements = mutableMapOf<String, SQLiteStatement>()

    fun getStreamDataToDb(): Boolean {
        return prefs.streamImport
    }

    /**
     * Stays zero until syncStarted runs. buildSummary treats zero as meaning no sync ran in this
     * session and falls back to the stored timestamps.
     */
    private var startTime: Long = 0L
    fun syncStarted() {
        startTime = System.currentTimeMillis()
    }

    /**
     * Clears the parser caches whatever the outcome, so a later import must call startImport
     * again. Only on success does it store the start time, the end time and the current schema
     * version, which goes to both lastSchemaVersion and migratedTo.
     */
    fun syncFinished(successFully: Boolean) {
        loadedInfo.clear()
        statements.clear()
        if (successFully) {
            prefs.syncStartTimestamp = startTime
            prefs.lastSyncTimeStamp = System.currentTimeMillis()
            val schemaVersion = currentSchemaVersion()
            prefs.lastSchemaVersion = schemaVersion
            prefs.migratedTo = schemaVersion
        }
    }

    suspend fun getSyncStartTime(): Long {
        return withContext(Dispatchers.IO) { prefs.syncStartTimestamp }
    }

    /**
     * Difference of the two stored timestamps; for example, start 1000 and last 61000 give 60000
     * ms. In this class syncFinished writes both values together, and only on success.
     */
    suspend fun getSyncDurationTime(): Long {
        return withContext(Dispatchers.IO) { prefs.lastSyncTimeStamp - prefs.syncStartTimestamp }
    }

    /**
     * The path is relative to SYNC_FOLDER, the same folder that saveStream writes to and
     * importSyncFile reads from.
     */
    suspend fun deleteSyncFile(fileName: String): Result<Unit> {
        return fm.deleteFile("$SYNC_FOLDER/$fileName")
    }

    /**
     * The closure receives the path anew/sync/ignore.sync and runs on dispatchers.IO. The
     * resulting per-table messages are what importSyncFile takes as ignored to silence matching
     * errors.
     */
    suspend fun getSyncIgnored(): Result<SyncIgnores> {
        return withContext(
            dispatchers.IO,
            SyncServiceRepositoryGetSyncIgnoredInlinedLoadConfigurationFileToObjectClosure(
                this,
                "anew/sync/ignore.sync"
            )
        )
    }

    suspend fun getEntities(): Result<List<GalaxyEntity>> {
        val response = galaxyRequest { token, deviceId ->
            service.getEntities(token, deviceId)
        }
        // A successful response is assumed to carry a body, and the !! throws if it is null. A
        // failed response becomes a failure whose message reads 'code : message'.
        return if (response.isSuccessful) Result.success(response.body()!!) else Result.failure(
            "${response.code()} : ${response.message()}",
            getError(response)
        )
    }

    /**
     * Delegates to the base class with this repository's dbInfo.
     */
    suspend fun downloadConfig(): Result<Unit> {
        return super.downloadGalaxyConfig(dbInfo)
    }

    suspend fun getProfiles(): Result<List<GalaxyProfile>> {
        val response = galaxyRequest { token, deviceId ->
            service.getProfiles(token, deviceId)
        }
        return if (response.isSuccessful) Result.success(response.body()!!) else Result.failure(
            "${response.code()} : ${response.message()}",
            getError(response)
        )
    }

    /**
     * Prepares every table for bulk insert and returns the open transaction that the caller later
     * hands to finishImport. Any step that fails throws through getOrThrow, and tryCall turns the
     * throw into a failure.
     */
    suspend fun startImport(): Result<Transaction> {
        return tryCall {
            // Clearing first drops info and statements left from an earlier run.
            loadedInfo.clear()
            statements.clear()
            val db = dbm.openConnection(dbInfo).getOrThrow
            db.getTableNames().getOrThrow.forEach { table ->
                val info = db.getTableInfo(table).getOrThrow ?: return@forEach
                loadedInfo.add(info)
                statements[info.name.toLower()] =
                    db.prepareStatement(TableStatement.Insert, info).getOrThrow
            }
            db.exec("PRAGMA synchronous = OFF").getOrThrow
            db.query("PRAGMA journal_mode = MEMORY", arrayOf()).getOrThrow
                .use { }
            db.beginTransaction()
        }
    }

    /**
     * Commits the transaction opened by startImport; the caches stay filled until syncFinished
     * runs.
     */
    suspend fun finishImport(transaction: Transaction): Result<Unit> {
        return transaction.commit()
    }

    /**
     * Returns the raw body stream, which the caller must close, as saveStream does with use.
     * Non-success responses and a null body become failures, and any exception is caught and
     * reported with the table name.
     */
    suspend fun getEntityStream(table: String, params: Map<String, String>): Result<InputStream> {
        return try {
            val response = galaxyRequest { token, deviceId ->
                service.getEntity(token, deviceId, table, params)
            }
            if (!response.isSuccessful) {
                return Result.failure(
                    "${response.code()} : ${response.message()}",
                    getError(response)
                )
            }
            val body = response.body() ?: return Result.failure(getString("Λήφθηκε λάθος απάντηση"))
            Result.success(body.byteStream())
        } catch (e: Throwable) {
            e.printStackTrace()
            Result.failure(
                getString("Υπήρξε πρόβλημα κατά τη λήψη του πίνακα %s", table),
                e
            )
        }
    }

    /**
     * use closes the stream on every path. The returned Long comes straight from fm.saveStream,
     * and an exception during saving becomes a failure.
     */
    suspend fun saveStream(stream: InputStream, file: String): Result<Long> {
        try {
            stream.use {
                return fm.saveStream(it, "$SYNC_FOLDER/$file")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return Result.failure(
                getString("Υπήρξε πρόβλημα κατά την αποθήκευση του αρχείου"),
                e
            )
        }
    }

    suspend fun importSyncFile(
        table: String,
        file: String,
        db: Database,
        ignored: List<SyncIgnore>
    ): Result<DataImportResult> {
        return try {
            val sizeResult = fm.getFileSize("$SYNC_FOLDER/$file").getOrThrow
            // Files of three bytes or fewer give an empty DataImportResult without being parsed; a
            // file holding only [] is one such case.
            if (sizeResult <= 3) return Result.success(DataImportResult())

            // use closes the file stream here, and importSyncStream also closes it through its
            // closeables list.
            fm.openFile("$SYNC_FOLDER/$file").getOrThrow.use {
                importSyncStream(table, it, db, ignored)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    // Reads the JSON stream token by token; each finished object is inserted
    // into the table named by the key that opened its array.
    suspend fun importSyncStream(
        table: String,
        stream: InputStream,
        db: Database,
        ignored: List<SyncIgnore>
    ): Result<DataImportResult> {
        // Collects the stream, the positional reader and the JSON reader, so the finally block
        // closes whichever ones were created before a failure.
        val closeables = arrayListOf<Closeable>()
        return try {
            closeables.add(stream)
            // PositionalReader sits between the stream and JsonReader so that its position can tag
            // each import error and, at the end, give the received data length.
            val posReader = PositionalReader(stream)
            closeables.add(posReader)
            val jsonReader = JsonReader(posReader)
            closeables.add(jsonReader)
            // Every read below goes through closures that hold this reference, each one run under
            // withContext(Dispatchers.IO).
            val reader = AtomicReference<JsonReader?>(jsonReader)

            // Holds one ParserObject per open array, named after the key before it; the top entry
            // holds the row currently being filled.
            val stack = Stack<ParserObject>()

            // Starts as the file's table name, so a top-level array with no key before it maps to
            // that table. For example, table Items and a file starting with [ push a ParserObject
            // named items.
            var lastName = table.toLower()
            val result = DataImportResult()
            while (true) {
                val token = withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamTokenClosure(reader))
                when (token) {
                    JsonToken.BEGIN_ARRAY -> {
                        withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamClosure2(reader))
                        // Each array takes lastName as its table, so an array nested inside an
                        // object sends its objects to the table named by its key.
                        stack.push(ParserObject(lastName))
                    }
                    JsonToken.END_ARRAY -> {
                        withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamClosure3(reader))
                        stack.pop()
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamClosure4(reader))
                        // Starts a fresh row for the innermost open array.
                        stack.peek().data = mutableMapOf()
                    }
                    JsonToken.END_OBJECT -> {
                        withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamClosure5(reader))
                        val obj = stack.peek()
                        val tableName = obj.name
                        val tableData = obj.data
                        // Finds the target table among startImport's loadedInfo, ignoring case.
                        val info = loadedInfo.firstOrNull { it.name.equals(tableName, true) }
                        // Gathers every ignore message configured for this table; they are matched
                        // below ignoring case.
                        val ignoreMessages = ignored.filter {
                            it.table.equals(tableName, true)
                        }.flatMap {
                            it.messages
                        }
                        when {
                            info == null -> {
                                // When an 'Error loading table info' message is configured, the
                                // row is dropped silently. continue skips the obj.data reset
                                // below, and the next BEGIN_OBJECT replaces the map anyway.
                                if (ignoreMessages.any {
                                        it.equals("Error loading table info", true)
                                    }) continue
                                result.newError(
                                    DataImportError(
                                        tableName,
                                        "",
                                        posReader.position,
                                        "Error loading table info $tableName"
                                    )
                                )
                            }
                            // A null map means no BEGIN_OBJECT was seen for this level, and an
                            // empty map means an object with no fields. Both cases insert nothing
                            // and record nothing.
                            tableData == null -> {
                            }
                            tableData.isEmpty() -> {
                            }
                            else -> {
                                val insertResult = insertData(info, db, tableData)
                                if (insertResult.hasError) {
                                    // The error is tagged with the row's primary key value, or 'No
                                    // Key' when the table has no primary key or the row lacks that
                                    // column. For example, a failed row whose key column holds 42
                                    // reports id 42.
                                    val primary = info.columns.firstOrNull { it.primaryKey }
                                    val id: String =
                                        primary?.let { tableData[it.name]?.toString() }
                                            ?: "No Key"
                                    // An insert error is dropped when its message contains any
                                    // configured message for this table, ignoring case. Otherwise
                                    // it is recorded under the file name and the table name.
                                    if (ignoreMessages.any {
                                            insertResult.errorMessage.contains(
                                                it,
                                                true
                                            )
                                        }) {
                                        //ignored error
                                    } else {
                                        result.newError(
                                            DataImportError(
                                                "$table.json - $tableName",
                                                id,
                                                posReader.position,
                                                insertResult.errorMessage
                                            )
                                        )
                                    }

                                } else {
                                    // Counts only successful inserts, per table name as it appears
                                    // in the stream.
                                    result.increment(tableName)
                                }
                            }
                        }

                        // Resetting data means any value arriving before the next object is
                        // reported as a 'Could not load saved ... value' error instead of landing
                        // in a finished row.
                        obj.data = null
                    }
                    JsonToken.NAME -> {
                        // Lower-cased, so both row keys and array table names are stored in lower
                        // case.
                        lastName = withContext(
                            Dispatchers.IO,
                            SyncServiceRepositoryImportSyncStreamClosure8(reader)
                        ).toLower()
                    }
                    // Each value is stored under the last key read. A value that arrives with no
                    // open row is recorded as an error rather than thrown.
                    JsonToken.STRING -> {
                        val objData = stack.peek().data
                        val stringValue = withContext(Dispatchers.IO) { SyncServiceRepositoryImportSyncStreamValueClosure(reader)(this) }
                        if (objData == null) {
                            result.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved string value for $lastName"
                                )
                            )
                        } else {
                            objData[lastName] = stringValue
                        }
                    }
                    JsonToken.NUMBER -> {
                        val objData = stack.peek().data
                        val numValue = withContext(Dispatchers.IO) { SyncServiceRepositoryImportSyncStreamValueClosure2(reader)(this) }
                        if (objData == null) {
                            result.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved number value for $lastName"
                                )
                            )
                        } else {
                            // Numbers are stored as BigDecimal, and insertData later binds them
                            // through toString.
                            objData[lastName] = BigDecimal(numValue)
                        }
                    }
                    JsonToken.BOOLEAN -> {
                        val objData = stack.peek().data
                        val boolValue = withContext(Dispatchers.IO) { SyncServiceRepositoryImportSyncStreamValueClosure3(reader)(this) }
                        if (objData == null) {
                            result.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved boolean value for $lastName"
                                )
                            )
                        } else {
                            objData[lastName] = boolValue
                        }
                    }
                    JsonToken.NULL -> {
                        val objData = stack.peek().data
                        // The null still has to be consumed from the reader before the next token
                        // is read. The stored null lets insertData fall back to the column
                        // default.
                        withContext(Dispatchers.IO, SyncServiceRepositoryImportSyncStreamClosure9(reader))
                        if (objData == null) {
                            result.newError(
                                DataImportError(
                                    stack.peek().name,
                                    "",
                                    posReader.position,
                                    "Could not load saved null value for $lastName"
                                )
                            )
                        } else {
                            objData[lastName] = null
                        }
                    }
                    JsonToken.END_DOCUMENT -> {
                        // The only normal exit: it records how far the reader advanced as
                        // receivedDataLength.
                        result.receivedDataLength = posReader.position
                        break
                    }
                    else -> {
                    }
                }
            }
            Result.success(result)
        } catch (e: Throwable) {
            e.printStackTrace()
            Result.failure(e)
        } finally {
            // Failures while closing are ignored, so they cannot replace the result already
            // chosen.
            tryIgnored(SyncServiceRepositoryImportSyncStreamClosure10(closeables))
        }
    }

    /**
     * Binds columns by their position in info.columns, which must match the order startImport used
     * to prepare the statement; parameters are 1-based, hence i + 1. Non-null values are bound in
     * string form, and a missing or null value falls back to the column default, else SQL NULL.
     * For example, columns (Id, Name default 'x') with row {Id=5} bind '5' and 'x'.
     */
    internal suspend fun insertData(
        info: TableInfo,
        database: Database,
        tableData: MutableMap<String, Any?>
    ): Result<Unit> {
        return tryCall {
            val statement = statements[info.name.toLower()]
                ?: throw Throwable(
                    getString(
                        "Σφάλμα κατά τη φόρτωση της δήλωσης για %s",
                        info.name
                    )
                )
            // The statement is reused for every row of its table, so the previous row's bindings
            // are cleared first.
            statement.clearBindings()
            for (i in info.columns.indices) {
                val column = info.columns[i]
                val data = tableData[column.name]
                val def = column.defaultValue
                when {
                    data != null -> {
                        statement.bindString(i + 1, data.toString())
                    }
                    def != null -> {
                        statement.bindString(i + 1, def)
                    }
                    else -> {
                        statement.bindNull(i + 1)
                    }
                }
            }
            database.execStatement(statement)
        }
    }

    suspend fun buildSummary(results: List<DataImportResult>): Result<Unit> {

        // Uses the in-memory startTime, ending now, when this session ran a sync; otherwise it
        // uses the stored start and last-sync timestamps.
        val start = if (startTime != 0L) startTime else prefs.syncStartTimestamp
        val endTime = if (startTime != 0L) System.currentTimeMillis() else prefs.lastSyncTimeStamp

        val errors = results.flatMap { it.errors }
        // Sums per-table counts across files; for example, Items 100 in one result and 50 in
        // another give Items: 150.
        val records = hashMapOf<String, Int>()
        for (result in results) {
            result.records.forEach { entry ->
                records[entry.key] = (records[entry.key] ?: 0) + entry.value
            }
        }
        val sb = StringBuilder()
        sb.appendLine(getString("Διάρκεια συγχρονισμού") + ": ${DateTimeUtils.prettifyDuration(endTime - start)}")
        sb.appendLine()
        // Writes one ' key: count' line per table, in the order given by the sort closure.
        records.asSequence()
            .sortedWith(SyncServiceRepositoryBuildSummaryInlinedSortedByClosure<Map.Entry<String, Int>>())
            .forEach {
                sb.appendLine(" ${it.key}: ${it.value}")

            }
        if (errors.isNotEmpty()) {
            sb.appendLine()
            sb.append(getString("Υπήρχαν προειδοποιήσεις κατά τη διάρκεια του συγχρονισμού, ελέγξτε το αρχείο καταγραφής σφαλμάτων"))
        }

        // The summary is stored trimmed, so no leading or trailing blank lines are saved.
        prefs.lastSyncDetails = sb.trim().toString()

        if (errors.isEmpty()) {
            return Result.success()
        }

        // When there are errors, the closure writes them inside one transaction on the error
        // database, and that transaction's result is returned.
        return dbm.runInTransaction(errorDbInfo, block = SyncServiceRepositoryBuildSummaryClosure6(errors))
    }

    /**
     * Does nothing when dbName is test.db, since the rename would target the same file. Any
     * earlier test.db and its journal are deleted first so the rename target is free.
     */
    suspend fun replaceDB(): Result<Unit> {
        if (dbName == "test.db") return Result.success()

        // The current database is moved aside; moveUsedDocuments attaches it as "source"
        val src = app.getDatabasePath(dbName)
        val testDb = app.getDatabasePath("test.db")
        val testDbJournal = app.getDatabasePath("test.db-journal")

        if (testDb.exists()) {
            testDb.delete()
        }
        if (testDbJournal.exists()) {
            testDbJournal.delete()
        }

        // The rename result, success or failure, is returned unchanged.
        val result = fm.renameFile(src, testDb)
        if (result.hasError) {
        }

        return result
    }

    /**
     * Expects replaceDB to have moved the old database to test.db and a new dbName database to
     * exist. Within one connection it copies the old rows chosen by getUsedDocumentTables into
     * main, and the finally block always detaches source.
     */
    suspend fun moveUsedDocuments(): Result<Unit> {
        if (dbName == "test.db") return Result.success()

        return dbm.runInConnection(dbInfo) { db ->

            try {
                db.exec("ATTACH DATABASE '${app.getDatabasePath("test.db")}' as source ").getOrThrow

                // A missing row or a failed query counts as 0, which makes getUsedDocumentTables
                // carry Numberings over.
                val forceUpdCurrentNums =
                    db.scalarInt("SELECT forceUpdCurrentNums FROM Configs WHERE CompanyId = '${prefs.companyId}'")
                        .getOrNull() ?: 0

                val docTables = getUsedDocumentTables(forceUpdCurrentNums)

                // In old Documents rows that also exist in main, each of these five columns takes
                // main's value wherever its own is NULL. Values already set in the old rows are
                // kept.
                db.exec(
                    "UPDATE source.Documents SET " +
                            " AADEMARK = COALESCE(source.Documents.AADEMARK, (SELECT md.AADEMARK FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId)), " +
                            " AADEUNIQUEID = COALESCE(source.Documents.AADEUNIQUEID, (SELECT md.AADEUNIQUEID FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId)), " +
                            " AADEQRCODE = COALESCE(source.Documents.AADEQRCODE, (SELECT md.AADEQRCODE FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId)), " +
                            " AADECANCELMARK = COALESCE(source.Documents.AADECANCELMARK, (SELECT md.AADECANCELMARK FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId)), " +
                            " AADETRANSFAILURE = COALESCE(source.Documents.AADETRANSFAILURE, (SELECT md.AADETRANSFAILURE FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId)) " +
                            " WHERE EXISTS (SELECT 1 FROM main.Documents AS md WHERE md.DocumentId = source.Documents.DocumentId) "
                ).getOrThrow

                for (it in docTables) {
                    val table = it.key.tableName
                    val primary = it.key.tableKey

                    val srcTableExists = db.scalarInt(
                        "select count(*) from source.sqlite_master WHERE type='table' AND lower(name)='${table.toLower()}'"
                    ).getOrThrow

                    // Tables absent from the old database are skipped.
                    if (srcTableExists == 0) continue

                    val whereClause = if (it.value.isEmpty()) "" else "where ${it.value}"

                    // Only columns present in both databases are copied, so added or removed
                    // columns don't break the insert; the list is quoted as "a","b".
                    val fields =
                        getCommonColumns(
                            db,
                            "main.\"$table\"",
                            "source.\"$table\""
                        ).joinToString(
                            "\",\"",
                            "\"",
                            "\""
                        )
                    // With no filter the whole table is replaced: all of main's rows are deleted
                    // and every source row is inserted.
                    if (whereClause.isEmpty()) {
                        db.exec("delete from main.\"$table\"").getOrThrow
                    }

                    // When the table has a key, main rows whose key matches a selected source row
                    // are removed first, and insert or replace then writes the selected rows.
                    if (primary != null) {
                        db.exec(
                            "DELETE FROM main.\"$table\" " +
                                    "WHERE main.\"$table\".\"$primary\" IN " +
                                    "(SELECT source.\"$table\".\"$primary\" FROM source.\"$table\" $whereClause)"
                        )
                    }

                    db.exec(
                        "insert or replace into main.\"$table\"($fields ) " +
                                "select $fields from source.\"$table\" $whereClause"
                    ).getOrThrow

                    // Child tables follow their parent: a child row is copied when its ownField
                    // value appears among the parent's selected foreignField values.
                    for (relation in it.key.childEntities) {
                        val rTable = relation.tableName
                        val rTableKey = relation.tableKey

                        val rfields =
                            getCommonColumns(
                                db,
                                "main.\"$rTable\"",
                                "source.\"$rTable\""
                            ).joinToString(
                                "\",\"",
                                "\"",
                                "\""
                            )

                        // An empty column list joins to just two quote characters, so a length of
                        // 2 or less means the child shares no columns across the two databases,
                        // and it is skipped.
                        if (rfields.length <= 2) continue

                        // Removes main's child rows by looking up the parent's key column name
                        // inside the child table.
                        if (primary != null && rTableKey != null) {
                            db.exec(
                                "DELETE FROM main.\"$rTable\" " +
                                        "WHERE main.\"$rTable\".\"$primary\"" +
                                        " IN (SELECT source.\"$table\".\"$primary\" FROM source.\"$table\" $whereClause)"
                            )
                        }
                        db.exec(
                            "insert or replace into main.\"$rTable\" " +
                                    "($rfields) " +
                                    "             select $rfields from source.\"$rTable\"" +
                                    "                         where  \"${relation.ownField}\" in (" +
                                    "                                  select \"${relation.foreignField}\" from source.\"$table\" $whereClause)"
                        ).getOrThrow
                    }
                }
                // Copies relations that come from a document now in main and have a negative
                // RelationType, plus all relations with RelationType 0.
                db.exec(
                    "insert or replace into main.EntriesRelations " +
                            "select * from source.EntriesRelations " +
                            "where (fromDocumentId in (select documentId from main.Documents) and RelationType < 0) " +
                            "OR RelationType = 0 "
                )

                Result.success()
            } finally {
                db.exec("DETACH DATABASE source").getOrThrow
            }
        }
    }

    /**
     * Maps each table to carry over onto its SQL filter, where an empty string means the whole
     * table. Nodes taken from the schema tree supply the childEntities that moveUsedDocuments
     * walks, and each !! throws if the tree lacks that entity.
     */
    internal fun getUsedDocumentTables(forceUpdCurrentNums: Int): Map<SchemaTableNode, String> {
        val tables: HashMap<SchemaTableNode, String> = hashMapOf()
        val node = SchemaHandler.createSchemaTree()

        // Numberings are carried over when exVanUse is set or forceUpdCurrentNums is 0, keeping
        // only rows with Usage 2 or 3.
        if (prefs.exVanUse || forceUpdCurrentNums == 0) {
            tables[SchemaTableNode(
                "Numberings",
                "NumberingId"
            )] = " Usage in (2,3) "
        }

        // Documents and FinDocuments keep rows that are in use or have NEW or OFFLINE_FINAL
        // status. FinDocuments also keeps rows linked from OFFLINE_FINAL documents.
        tables[node.getEntityByName("Documents")!!] =
            "InUse = 1 OR RecordStatus = ${RecordStatus.NEW.value} OR RecordStatus = ${RecordStatus.OFFLINE_FINAL.value} "
        tables[node.getEntityByName("FinDocuments")!!] =
            "InUse = 1 OR RecordStatus = ${RecordStatus.NEW.value} OR RecordStatus = ${RecordStatus.OFFLINE_FINAL.value} " +
                    "OR FinDocumentId IN   (SELECT FinDocumentId from Documents where RecordStatus = ${RecordStatus.OFFLINE_FINAL.value})"
        tables[SchemaTableNode("UseItemBalance", null)] = ""
        tables[SchemaTableNode("UseCustomerBalance", null)] = ""

        // Items rows are kept only for ids that UseItemBalance references but Items has no
        // matching row for.
        tables[SchemaTableNode(
            "Items",
            "CompanyItemId"
        )] = "CompanyItemId in (select uib.ItemCompanyId from UseItemBalance uib left outer join Items i on uib.ItemCompanyId = i.CompanyItemId where i.CompanyItemId is null)"

        tables[SchemaTableNode("Prefs", null)] = ""
        tables[SchemaTableNode("CompanyDefaults", null)] = ""
        tables[SchemaTableNode("UseCustomerDocuments", null)] = ""
        tables[SchemaTableNode("IncomingMessages", null)] = ""
        tables[SchemaTableNode("PhysicalCntMob", null)] = ""
        tables[SchemaTableNode("ActivityHistory", null)] = ""
        // Activities, Customers, Contacts and CrmContracts keep only NEW or MODIFIED rows.
        tables[node.getEntityByName("Activities")!!] =
            "RecordStatus in (${RecordStatus.NEW.value},${RecordStatus.MODIFIED.value} )"
        tables[node.getEntityByName("Customers")!!] =
            "RecordStatus in (${RecordStatus.NEW.value},${RecordStatus.MODIFIED.value} )"
        tables[node.getEntityByName("Contacts")!!] =
            "RecordStatus in (${RecordStatus.NEW.value},${RecordStatus.MODIFIED.value} )"
        tables[node.getEntityByName("CrmContracts")!!] =
            "RecordStatus in (${RecordStatus.NEW.value},${RecordStatus.MODIFIED.value} )"
        tables[SchemaTableNode("POSTransactions", null)] = ""

        return tables
    }

    // A missing table yields no columns; other SQLite errors are rethrown
    internal suspend fun getColumns(db: Database, table: String): List<String> {
        return try {
            // The always-false where clause returns no rows but still exposes the column names.
            db.query("select * from $table where 0 = 1", arrayOf()).getOrThrow.use { cursor ->
                cursor.columnNames.toList()
            }
        } catch (e: SQLiteException) {
            val message = e.message
            if (message == null || !message.startsWith("no such table")) {
                throw e
            }
            emptyList()
        }
    }

    internal suspend fun getCommonColumns(db: Database, table1: String, table2: String): List<String> {
        val columns1 = getColumns(db, table1)
        val columns2 = getColumns(db, table2)
        // The result follows table1's column order, and intersect drops duplicates.
        return columns1.intersect(columns2).toList()
    }

    /**
     * Loads anew/sync/upkeep.btc on dispatchers.IO. Anything other than a BatchCommand throws and
     * becomes a failure; otherwise its SQL runs as a batch against dbInfo.
     */
    suspend fun upKeep(): Result<Unit> {
        return tryCall {
            val upkeepCommand = withContext(dispatchers.IO) {
                (CommandFactory.createCommand("anew/sync/upkeep.btc") as? BatchCommand)
                    ?: throw  Exception(
                        getString(
                            "Άγνωστη εντολή %s",
                            "'anew/sync/upkeep.btc'"
                        )
                    )
            }
            executeBatch(
                dbInfo = dbInfo,
                sql = upkeepCommand.sql
            )
        }
    }

    suspend fun createEmptyDb(): Result<Unit> {
        return createEmptyDatabase(dbInfo)
    }

    suspend fun clearSyncFolder(): Result<Unit> {
        return tryCall {
            if (dbName != "test.db") {
                // Deletes only the first database file whose name starts with dbName, ignoring
                // case; for test.db this step is skipped and only the folder is removed.
                app.databaseList().firstOrNull { it.startsWith(dbName, ignoreCase = true) }
                    ?.also {
                        app.getDatabasePath(it).delete()
                    }
            }
            withContext(Dispatchers.IO) {
                fm.deleteFolder(SYNC_FOLDER)
            }
            Result.success()
        }
    }

    /**
     * name is the lower-cased table key. data is null between objects and holds the row being
     * built while an object is open.
     */
    private class ParserObject(val name: String, var data: MutableMap<String, Any?>? = null)

    companion object {
        /**
         * Relative folder shared by saveStream, importSyncFile, deleteSyncFile and
         * clearSyncFolder.
         */
        private const val SYNC_FOLDER = "syncOld"

    }

}
