package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.database.sqlite.SQLiteStatement
import gr.dorbeno.sfa.activities.sync.model.SyncDownloadInstructionData
import gr.dorbeno.sfa.activities.sync.model.SyncUploadEntityData
import gr.dorbeno.sfa.activities.sync.model.SyncUploadInstructionData
import gr.dorbeno.sfa.activities.sync.model.SyncUploadInstructionFormatData
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.SyncIgnore
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.MoveEntitiesConfig
import gr.dorbeno.sfa.data.repos.entities.SyncUploadFormatConfig
import gr.dorbeno.sfa.service.sync.download.DownloadEntityData
import gr.dorbeno.sfa.service.sync.download.SyncImportData
import gr.dorbeno.sfa.service.sync.download.SyncImportResultData
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The repository of the download and upload workers. A download fills a temporary database
 * (built empty for a full sync, copied from the working one for a partial sync), moves the local
 * data that must survive into it, and then replaces the working database with it.
 */
class SyncRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    appClient: IClient
) : AppRepository(app, dbm, fm, prefs, appClient, BTManager(app)) {

    /** The database a download is imported into before it replaces the working one. */
    internal val tempDbInfo = DBInfo(TEMP_DATABASE_NAME, DBManager.DATABASE_VERSION)

    private val syncFolder = syncFolderProvider(app)

    /** Stream import, column lookup and upkeep work on the temporary database, as the service repository does. */
    private val importer by lazy { SyncServiceRepository(app, dbm, fm, prefs, client, TEMP_DATABASE_NAME) }

    private val mainRepository by lazy { MainRepository(app, dbm, fm, prefs, client, btm) }

    private var startTime = 0L

    val userName: String?
        get() = prefs.user

    fun getDeviceName(): String = prefs.deviceName

    fun syncStarted() {
        startTime = System.currentTimeMillis()
    }

    fun syncFailed() {
        startTime = 0L
        importer.syncFinished(false)
    }

    /**
     * Records the times of a finished download and the schema version it was made for; the
     * report is kept as the details of the last sync.
     */
    fun syncSucceeded(syncStart: Long, report: String) {
        importer.syncFinished(false)
        prefs.syncStartTimestamp = if (syncStart != 0L) syncStart else startTime
        prefs.lastSyncTimeStamp = System.currentTimeMillis()
        prefs.lastSyncDetails = report
        val schemaVersion = currentSchemaVersion()
        prefs.lastSchemaVersion = schemaVersion
        prefs.migratedTo = schemaVersion
    }

    /** Pages are imported straight from the response stream instead of a file first. */
    fun directImport(): Boolean = prefs.streamImport

    suspend fun clearSyncFiles(): Result<Int> =
        fm.deleteFiles(withContext(dispatchers.IO) { syncFolder().listFiles()?.toList().orEmpty() })

    suspend fun buildEmptyDatabase(): Result<Unit> {
        withContext(dispatchers.IO) { app.deleteDatabase(tempDbInfo.name) }
        return createEmptyDatabase(tempDbInfo)
    }

    suspend fun copyTempDatabase(): Result<Long> =
        fm.copyFile(app.getDatabasePath(DBManager.DATABASE_NAME), app.getDatabasePath(tempDbInfo.name))

    suspend fun replaceDatabase(): Result<Unit> =
        fm.renameFile(app.getDatabasePath(tempDbInfo.name), app.getDatabasePath(DBManager.DATABASE_NAME))

    @Suppress("UNCHECKED_CAST")
    suspend fun moveData(): Result<Unit> = moveDataBlock() as Result<Unit>

    suspend fun upkeep(): Result<Unit> = importer.upKeep()

    internal suspend fun getColumns(db: Database, table: String): List<String> = importer.getColumns(db, table)

    internal fun moveDataConnectionBlock(
        sync: MoveEntitiesConfig,
        exVan: String,
        queries: List<String>
    ): suspend (Database) -> Result<Unit> = { db -> moveDataInTransaction(db, sync, exVan, queries.toMutableList()) }

    suspend fun loadDownloadInfo(): Result<List<SyncDownloadInstructionData>> =
        withContext(dispatchers.IO, SyncRepositoryLoadDownloadInfoClosure2(this))

    suspend fun getAllEntities(): Result<List<DownloadEntityData>> =
        withContext(dispatchers.IO, SyncRepositoryGetAllEntitiesClosure2(this))

    suspend fun loadIgnoredEntities(): Result<List<SyncIgnore>> =
        withContext(
            dispatchers.IO,
            SyncRepositoryLoadIgnoredEntitiesInvokeSuspendInlinedLoadConfigurationFileToObjectClosure2x1(this, "anew/sync/ignore.sync")
        ).let { if (it.hasError) Result.failure(it.error!!) else Result.success(it.getOrThrow.ignored) }

    @Suppress("UNCHECKED_CAST")
    suspend fun retrieveData(entity: String, page: Int, pageSize: Int): Result<InputStream> =
        retrieveDataBlock(pageSize, page, entity) as Result<InputStream>

    suspend fun saveDataToFile(fileName: String, stream: InputStream): Result<Long> =
        stream.use { fm.saveStream(it, File(syncFolder(), fileName)) }

    /**
     * Opens the import into the download database: its tables, their insert statements and the
     * transaction the pages are written in.
     */
    suspend fun startImport(): Result<SyncImportData> = try {
        val transaction = importer.startImport().getOrThrow
        Result.success(
            SyncImportData(transaction, importer.loadedInfo.toList(), importer.statements.toMutableMap<String, SQLiteStatement?>())
        )
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * Imports one page of an entity into the download's transaction; the first page clears the
     * entity's table first when asked to.
     */
    suspend fun importData(
        entity: String,
        page: Int,
        stream: InputStream,
        data: SyncImportData,
        ignored: List<SyncIgnore>,
        clearBeforeImport: Boolean
    ): Result<List<SyncImportResultData>> = try {
        if (importer.loadedInfo.isEmpty()) importer.loadedInfo.addAll(data.tableInfo)
        data.statements.forEach { (table, statement) ->
            if (statement != null && !importer.statements.containsKey(table)) importer.statements[table] = statement
        }
        if (clearBeforeImport && page == 0) {
            data.tableInfo.firstOrNull { it.name.equals(entity, true) }?.let { table ->
                data.transaction.exec("DELETE FROM ${table.name}").getOrThrow
            }
        }
        val result = importer.importSyncStream(entity, stream, data.transaction, ignored).getOrThrow
        val warnings = result.errors.isNotEmpty()
        Result.success(result.records.map { (table, records) -> SyncImportResultData(table, records, warnings) })
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun importFileData(
        entity: String,
        page: Int,
        fileName: String,
        data: SyncImportData,
        ignored: List<SyncIgnore>,
        clearBeforeImport: Boolean
    ): Result<List<SyncImportResultData>> = try {
        val stream = withContext(dispatchers.IO) { File(syncFolder(), fileName).inputStream() }
        importData(entity, page, stream, data, ignored, clearBeforeImport)
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /** Commits the download's transaction; the prepared statements are released either way. */
    suspend fun finishTransaction(data: SyncImportData): Result<Unit> = try {
        data.transaction.setSuccessful().getOrThrow
        Result.success()
    } catch (t: Throwable) {
        Result.failure(t)
    } finally {
        data.statements.values.forEach { it?.close() }
        data.statements.clear()
        data.transaction.end()
    }

    /** Items whose attribute codes appear more than once, as "item: codes". */
    suspend fun getItemDuplicates(): List<String> =
        mainRepository.getDuplicatedAttrsOfItems().getOrNull().orEmpty()
            .map { "${it["ItemName"].orEmpty()}: ${it["group_con"].orEmpty()}" }

    // Upload

    suspend fun loadUploadInfo(): Result<List<SyncUploadInstructionData>> = try {
        val config = loadUploadConfig(UPLOAD_CONFIG).getOrThrow
        Result.success(config.groups.map { group ->
            SyncUploadInstructionData(
                group.entity,
                group.name,
                group.query,
                group.description,
                group.key,
                group.statusTable,
                group.format.toInstructionFormat(),
                group.onSuccessQueries
            )
        })
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /** The records each instruction's query finds, keyed by the instruction's key column. */
    suspend fun loadEntitiesToUpload(instructions: List<SyncUploadInstructionData>): Result<List<SyncUploadEntityData>> = try {
        Result.success(instructions.flatMap { instruction ->
            loadQuery(instruction.query).getOrThrow.map { row ->
                SyncUploadEntityData(
                    key = row[instruction.key].orEmpty(),
                    groupId = instruction.entity,
                    groupName = instruction.name,
                    description = row[instruction.description] ?: instruction.description,
                    status = row["RecordStatus"]?.toIntOrNull() ?: 0
                )
            }
        })
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * The body sendEntity posts for one record: a single job whose data is the record's format
     * tree, each level read by its query for the record's id.
     */
    suspend fun buildGalaxyData(entity: String, id: String, instruction: SyncUploadInstructionData): Result<JSONObject> = try {
        val job = JSONObject()
            .put("EntityName", entity)
            .put("EntityID", id)
            .put("SourceData", buildFormat(instruction.format, id))
        Result.success(JSONObject().put("Jobs", JSONArray().put(job)))
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun runSuccessQueries(queries: List<String>, id: String): Result<Unit> =
        executeQueries(queries.map { resolveQuery(it, id) })

    private suspend fun buildFormat(format: SyncUploadInstructionFormatData, id: String): Any {
        val rows = loadRawQuery(resolveQuery(format.query, id)).getOrThrow.map { row ->
            JSONObject().also { json ->
                row.forEach { (column, value) -> json.put(column, value) }
                format.children.forEach { child ->
                    val childId = child.key?.let { row[it]?.toString() } ?: id
                    val childData = buildFormat(child, childId)
                    if (child.addEmpty || !(childData is JSONArray && childData.length() == 0)) json.put(child.name, childData)
                }
            }
        }
        return if (format.forceSingle) rows.firstOrNull() ?: JSONObject() else JSONArray(rows)
    }

    private fun SyncUploadFormatConfig.toInstructionFormat(): SyncUploadInstructionFormatData =
        SyncUploadInstructionFormatData(
            name,
            query,
            childKey,
            addEmpty ?: true,
            forceSingle ?: false,
            children.orEmpty().map { it.toInstructionFormat() }
        )

    companion object {
        const val TEMP_DATABASE_NAME = "sync.db"
        private const val UPLOAD_CONFIG = "anew/sync/upload.sync"
    }
}
