package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.data.Result
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher

interface DBManager : Closeable {


    /**
     * Creates the database with the provided [info]
     */
    suspend fun createDatabase(info: DBInfo = DBInfo(DATABASE_NAME, DATABASE_VERSION), schema: List<TableInfo>, views: List<ViewInfo>? = null): Result<Unit>


    /**
     * Opens a connection to the provided database. The connection remains open until
     * a call to one of [Database.dispose] or [Database.close] is made.
     */
    suspend fun openConnection(dbInfo: DBInfo = DBInfo(DATABASE_NAME, DATABASE_VERSION), forceNew: Boolean = false): Result<Database>

    /**
     * Runs [block] with the provided connection, providing [Result] with the computed value.
     */
    suspend fun <T> runInConnection(dbInfo: DBInfo = DBInfo(DATABASE_NAME, DATABASE_VERSION), forceNew: Boolean = false, block: suspend (connection: Database) -> Result<T>): Result<T>
    /**
     * Unlike runInConnection, the block returns Unit, so only success or failure of the whole
     * transaction reaches the caller.
     */
    suspend fun runInTransaction(dbInfo: DBInfo = DBInfo(DATABASE_NAME, DATABASE_VERSION), forceNew: Boolean = false, block: suspend (connection: Database) -> Unit): Result<Unit>

    /**
     * Not suspending, unlike the other members, so it can be called outside a coroutine.
     */
    fun dbSize(dbInfo: DBInfo = DBInfo(DATABASE_NAME, DATABASE_VERSION)): Result<Long>
    val dispatcher: CoroutineDispatcher

    companion object {
        /**
         * Every defaulted DBInfo parameter above is built from this name and DATABASE_VERSION;
         * changing them retargets every call that omits dbInfo.
         */
        const val DATABASE_NAME = "test.db"
        const val DATABASE_VERSION = 27
        const val SYNC_NAME = "temp.db"
        const val ERROR_DATABASE_NAME = "errors.db"
        const val ERROR_DATABASE_VERSION = 2
    }
}
