/*
 * Declares the operations a sync service repository offers: profile selection, database creation
 * and replacement, config download, saving and importing table data, and sync bookkeeping. Most
 * operations suspend and return a Result. galaxyToken, logFirebaseEvent, getStreamDataToDb,
 * syncStarted and syncFinished do not suspend.
 */
package gr.dorbeno.sfa.data.repos

import android.os.Bundle
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.SyncIgnore
import gr.dorbeno.sfa.data.db.SyncIgnores
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import java.io.InputStream

interface ServiceRepository : IRepository {
    val galaxyToken: String

    fun logFirebaseEvent(eventName: String, bundle: Bundle?)

    suspend fun getEntities(): Result<List<GalaxyEntity>>

    suspend fun getProfiles(): Result<List<GalaxyProfile>>

    suspend fun logWithProfile(profileId: String): Result<Unit>

    suspend fun createEmptyDb(): Result<Unit>

    suspend fun getSyncStartTime(): Long

    suspend fun getSyncDurationTime(): Long

    suspend fun moveUsedDocuments(): Result<Unit>

    suspend fun getSyncIgnored(): Result<SyncIgnores>

    fun getStreamDataToDb(): Boolean

    suspend fun getEntityStream(
        table: String,
        params: Map<String, String>,
    ): Result<InputStream>

    suspend fun buildSummary(results: List<DataImportResult>): Result<Unit>

    suspend fun deleteSyncFile(fileName: String): Result<Unit>

    suspend fun replaceDB(): Result<Unit>

    suspend fun downloadConfig(): Result<Unit>

    /**
     * The ignored list defaults to empty, so callers can leave it out when no SyncIgnore entries
     * apply.
     */
    suspend fun importSyncFile(
        table: String,
        file: String,
        db: Database,
        ignored: List<SyncIgnore> = emptyList(),
    ): Result<DataImportResult>

    /**
     * Takes the same inputs as importSyncFile, except that the data comes from an open InputStream
     * instead of a file name.
     */
    suspend fun importSyncStream(
        table: String,
        stream: InputStream,
        db: Database,
        ignored: List<SyncIgnore> = emptyList(),
    ): Result<DataImportResult>

    suspend fun saveStream(
        stream: InputStream,
        file: String,
    ): Result<Long>

    suspend fun startImport(): Result<Transaction>

    /**
     * Takes a Transaction, the type that startImport yields, so an import has to be started before
     * it can be finished.
     */
    suspend fun finishImport(transaction: Transaction): Result<Unit>

    suspend fun clearSyncFolder(): Result<Unit>

    fun syncStarted()

    fun syncFinished(successFully: Boolean)
}
