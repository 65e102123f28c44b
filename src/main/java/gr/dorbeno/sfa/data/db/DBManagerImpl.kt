/*
 * Manages SQLite access by caching one SQLiteOpenHelper per lower-cased database name and handing
 * out connections wrapped in DatabaseImpl. openConnection is the core path: on the dispatcher and
 * under the inUse lock, it picks or creates a helper, opens its database and counts the use.
 * runInTransaction and runInConnection each open a connection, run a caller's block and release
 * the connection in finally. createDatabase turns table and view descriptions into SQL through
 * buildCreateTable and buildIndexQueries and runs it all in one transaction. Forced connections
 * skip both the helper cache and the use count.
 */
package gr.dorbeno.sfa.data.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toLower
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext

class DBManagerImpl(val application: Application, override val dispatcher: CoroutineDispatcher) : DBManager {
    /**
     * Forwards SQLiteOpenHelper's create and upgrade callbacks to the optional lambdas taken from
     * DBInfo; when a lambda is null, that callback does nothing.
     */
    private class OpenHelper(
        application: Application,
        name: String,
        version: Int,
        val init: ((SQLiteDatabase) -> Unit)? = null,
        val upgrade: ((SQLiteDatabase, Int, Int) -> Unit)? = null
    ) : SQLiteOpenHelper(application.applicationContext, name, null, version) {

        override fun onCreate(db: SQLiteDatabase) {
            init?.invoke(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            upgrade?.invoke(db, oldVersion, newVersion)
        }
    }

    /**
     * Keyed by lower-cased name, so "Orders" and "orders" share one helper; only getHelper writes
     * it, and openConnection calls getHelper under the inUse lock.
     */
    private val helpers: MutableMap<String, OpenHelper> = mutableMapOf()

    /**
     * Connections of each cached database not yet closed; the last one to close closes the
     * database. Counted and closed under this map's lock, so no one takes it up while it closes.
     */
    private val inUse = mutableMapOf<String, Int>()

    /**
     * Merging -1 decrements the count: with two users, the first close goes 2 to 1 and keeps the
     * database open, and the second goes 1 to 0 and closes it. The entry stays at 0, so a later
     * open counts up from there.
     */
    private fun endUse(dbInfo: DBInfo, db: SQLiteDatabase) = synchronized(inUse) {
        if (inUse.merge(dbInfo.name.toLower(), -1, Int::plus) == 0) db.close()
    }

    /**
     * Reports the database file's length in bytes, or 0 when the file does not exist yet; any
     * exception from the path lookup becomes a failure rather than a throw.
     */
    override fun dbSize(dbInfo: DBInfo): Result<Long> =
        try {
            application.getDatabasePath(dbInfo.name).run {
                if (exists()) {
                    Result.success(length())
                } else {
                    Result.success(0L)
                }
            }
        } catch (ex: Throwable) {
            Result.failure(ex)
        }

    override suspend fun openConnection(dbInfo: DBInfo, forceNew: Boolean): Result<Database> {
        return try {
            withContext(dispatcher) { synchronized(inUse) {
                // A forced connection uses a fresh helper that is not cached
                (if (forceNew) {
                    OpenHelper(
                        application,
                        dbInfo.name,
                        dbInfo.version,
                        dbInfo.init,
                        dbInfo.upgrade
                    )
                } else {
                    getHelper(dbInfo)
                }).run {
                    // If the helper's database is not open, getHelper(dbInfo, true) replaces the
                    // cached helper with a new one and opens that instead.
                    if (readableDatabase.isOpen) {
                        readableDatabase
                    } else {
                        getHelper(dbInfo, true).readableDatabase
                    }
                }.also { if (!forceNew) inUse.merge(dbInfo.name.toLower(), 1, Int::plus) }
            } }.let {
                // A cached helper's database is shared: its connection's close only ends this caller's use
                Result.success<Database>(if (forceNew) DatabaseImpl(it, dispatcher) else DatabaseImpl(it, dispatcher) { endUse(dbInfo, it) })
            }
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    override suspend fun runInTransaction(
        dbInfo: DBInfo,
        forceNew: Boolean,
        block: suspend (Database) -> Unit
    ): Result<Unit> {
        var transaction: TransactionImpl? = null
        var database: DatabaseImpl? = null
        return try {
            // The casts give access to endUse and to the concrete transaction type used in
            // finally.
            database = openConnection(dbInfo, forceNew).getOrThrow as DatabaseImpl
            transaction = database.beginTransaction().getOrThrow as TransactionImpl
            // The block receives the transaction as its Database, so its statements run inside the
            // transaction.
            block(transaction)
            // Reached only if the block returned normally; any throw skips marking the transaction
            // successful.
            transaction.setSuccessful().getOrThrow
            Result.success()
        } catch (ex: Throwable) {
            // Failures are logged and returned as a Result, never rethrown to the caller.
            LogCat.log(DBManagerImplRunInTransactionClosure2(ex))
            Result.failure(ex)
        } finally {
            transaction?.end()
            // Ending the transaction ends its connection's use; this ends it where none was begun
            database?.endUse()
        }
    }

    override suspend fun <T> runInConnection(
        dbInfo: DBInfo,
        forceNew: Boolean,
        block: suspend (Database) -> Result<T>
    ): Result<T> {
        // Holds the opened connection for the finally step; it stays null when opening fails.
        val db = AtomicReference<Database?>(null)
        return try {
            openConnection(dbInfo, forceNew).getOrThrow
                .also { db.set(it) }
                .let {
                    block(it)
                }
        } catch (ex: Throwable) {
            Result.failure(ex)
        } finally {
            // The release step runs on the dispatcher whether the block succeeded, failed or was
            // never reached.
            withContext(dispatcher, DBManagerImplRunInConnectionClosure2(db))
        }
    }

    /**
     * Every table is dropped and recreated, so existing rows are lost; its indexes follow, then
     * views. Any failing exec throws through getOrThrow and fails the whole transaction.
     */
    override suspend fun createDatabase(info: DBInfo, schema: List<TableInfo>, views: List<ViewInfo>?) =
        runInTransaction(info) { database ->
            schema.forEach { tbl ->
                database.exec("DROP TABLE IF EXISTS ${tbl.name}").getOrThrow
                buildCreateTable(tbl).let { createTblCommand ->
                    LogCat.log(DBManagerImplCreateDatabaseClosure2x1(createTblCommand))
                    database.exec(createTblCommand).getOrThrow
                }
                buildIndexQueries(tbl).let { queries ->
                    LogCat.log(DBManagerImplCreateDatabaseClosure2x2(queries))
                    queries.forEach { idx ->
                        database.exec(idx).getOrThrow
                    }
                }
            }
            views.orEmpty().forEach { view ->
                database.exec("DROP VIEW IF EXISTS `${view.name}`").getOrThrow
                "CREATE VIEW `${view.name}` AS ${view.select}".let { viewCmd ->
                    LogCat.log(DBManagerImplCreateDatabaseClosure2x4(viewCmd))
                    database.exec(viewCmd).getOrThrow
                }
            }
        }

    /**
     * Example: table `t` with `id` non-null primary key and `name` Text defaulting to x yields
     * lines "`id` <type> NOT NULL ," and "`name` <type> DEFAULT  'x', PRIMARY KEY (`id`)", then
     * ")". Only Text defaults are quoted; other defaults are appended raw.
     */
    private fun buildCreateTable(table: TableInfo): String {
        return StringBuilder().apply {
            append("CREATE TABLE `").append(table.name).append("` (")
            appendln()
            table.columns.forEachIndexed { i, col ->
                append('`').append(col.name).append("` ").append(col.type)
                if (!col.nullable) {
                    append(" NOT NULL ")
                }
                if (col.defaultValue != null) {
                    append(" DEFAULT ")
                    if (col.type == ColumnType.Text) {
                        append(" '").append(col.defaultValue).append("'")
                    } else {
                        append(col.defaultValue)
                    }
                }
                // Commas go between columns only; the primary and foreign key clauses bring their
                // own leading comma.
                if (i < table.columns.size - 1) {
                    append(",")
                    appendln()
                }
            }
            // Several key columns are joined with "`,`", giving for example ", PRIMARY KEY
            // (`a`,`b`)".
            table.columns.filter { it.primaryKey }.let { cols ->
                if (cols.isNotEmpty()) {
                    append(
                        cols.joinToString(
                            separator = "`,`",
                            prefix = ", PRIMARY KEY (`",
                            postfix = "`)",
                            transform = DBManagerImplBuildCreateTableClosure
                        )
                    )
                    appendln()
                }
            }
            table.foreignKeys.forEach { fk ->
                append(",\r\nFOREIGN KEY(`").append(fk.field).append("`) REFERENCES `").append(fk.reference)
                    .append("`(`")
                    .append(fk.referenceField).append("`)")
            }
            append(")")
        }.toString()
    }

    /**
     * Each index name is suffixed with the table name, so index by_code on table items, if unique,
     * becomes "CREATE  UNIQUE  INDEX `by_code_items` ON `items` (`code`)"; the doubled spaces are
     * harmless in SQL.
     */
    private fun buildIndexQueries(table: TableInfo): List<String> {
        return table.indexes.mapTo(mutableListOf()) { idx ->
            buildString {
                append("CREATE ")
                if (idx.isUnique) {
                    append(" UNIQUE ")
                }
                append(" INDEX `").append(idx.name).append("_").append(table.name)
                    .append("` ON `").append(table.name).append("` ")
                append(idx.columns.joinToString(separator = "`,`", prefix = "(`", postfix = "`)"))
            }
        }
    }

    private fun getHelper(dbInfo: DBInfo, forceNew: Boolean = false) =
        helpers.run {
            // A helper is created when none is cached under the lower-cased name, or when forceNew
            // asks for a replacement.
            if (!containsKey(dbInfo.name.toLower()) || forceNew) {
                this[dbInfo.name.toLower()] =
                    OpenHelper(
                        application,
                        dbInfo.name,
                        dbInfo.version,
                        dbInfo.init,
                        dbInfo.upgrade
                    )
            }
            this[dbInfo.name.toLower()]
                ?: throw Throwable(Localization.translate("Σφάλμα ανοίγματος βοηθού %s", dbInfo.name))
        }

    /**
     * Closes the dispatcher only when it is executor-backed; other dispatchers are left running,
     * and no database is closed here.
     */
    override fun close() {
        (dispatcher as? ExecutorCoroutineDispatcher)?.close()
    }
}
