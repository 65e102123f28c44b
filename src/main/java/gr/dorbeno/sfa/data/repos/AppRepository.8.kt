package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.data.xml.XMLLoader
import gr.dorbeno.sfa.data.xml.nodeAt
import gr.dorbeno.sfa.utils.query.QueryParts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AppRepository(
    protected val dbm: DBManager,
    protected val dispatchers: IDispatchers,
) {

    /**
     * Run `query` on a connection and return its scalar result
     */
    suspend fun loadScalar(query: String): Result<String> =
        dbm.runInConnection { db ->
            loadScalar(db, query)
        }

    /**
     *  Load a query into a QueryInfo object. Query located at file  `path`
     *  `params` are passed on to the configuration loader
     */
    suspend fun loadQueryInfo(path: String?, params: Map<String, String>? = null): Result<QueryInfo> {
        // A null, empty or whitespace-only path fails at once, without touching the configuration
        // loader.
        if (path.isNullOrBlank()) return Result.failure("Empty command path")

        val result = loadConfigurationFileToXml(path, params)
        // Loader errors are passed on unchanged with their original message.
        if (result.hasError) {
            return Result.failure(result.error)
        }

        // try to load the query
        val node = result.value.nodeAt("TableDef") ?: throw Throwable(getString("Μη έγκυρο tag για %s, δεν βρέθηκε ετικέτα TableDef", path))
        return XMLLoader.loadQueryInfo(node)?.let { Result.success(it) } ?: Result.failure("Invalid query at $path")
    }

    /**
     * Load the query of `entity` and prepare it. Any binding parameters it contains
     * are resolved against `sourceRow`.
     *
     *  After preparing the query, it is executed and its result is returned
     *
     */
    suspend fun loadEntity(
        entity: ViewEntity,
        sourceRow: Map<String, String>? = null,
    ): Result<Map<String, String>> {
        // Failures inside the try, including thrown Throwables carrying the formatted messages,
        // come back as a failed Result rather than escaping to the caller. Only Exception is
        // caught here, so other Throwables still propagate.
        try {
            // don't load if instructed to do so
            if (entity.dontLoad) return Result.success(emptyMap())

            // The entity file is read on the IO dispatcher. A null result is turned into an error
            // naming the entity path.
            val queryInfo = withContext(Dispatchers.IO, AppRepositoryLoadEntityInfoClosure(entity))
                ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση του αρχείου οντότητας %s", entity.path))

            // A query with no table name is rejected before the query text is resolved.
            if (queryInfo.table.name.isBlank()) {
                throw Throwable(getString("Δεν βρέθηκε όνομα πίνακα κατά τη φόρτωση οντότητας από %s", entity.path))
            }

            // the loaded query
            val q: QueryParts =
                queryInfo.query?.copy()
                    ?: throw Throwable(getString("Το ερώτημα για την οντότητα %s είναι κενό", entity.path))


            // resolve any parameters inside the query
            val query = resolveEverything(q.toString(), sourceRow).getOrThrow(
                getString("Δεν ήταν δυνατή η επίλυση του ερωτήματος για %s", entity.path)
            ) ?: throw Throwable(
                getString("Σφάλμα κατά την επίλυση του ερωτήματος για %s", entity.path)
            )

            // Both earlier checks throw so that a bad entity ends in the failure branch below, and
            // the database is only opened once the query has resolved.
            return dbm.runInConnection(block = AppRepositoryLoadEntityClosure2(query))
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Execute the `queries` inside a transaction
     */
    suspend fun executeQueries(queries: List<String>, onNewConnection: Boolean = false): Result<Unit> =
        dbm.runInTransaction(onNewConnection = onNewConnection, block = AppRepositoryExecuteQueriesClosure2(queries))

    /**
     * Clear table of its rows
     * @param table , the name of the table to purge
     */
    suspend fun clearTable(table: String): Result<Unit> =
        dbm.runInConnection(block = AppRepositoryClearTableClosure2(table))


    /**
     *  Resolve a single binding parameter
     *
     *  @param binding the binding to resolve
     *  @param data datasource
     *  @param defaultValue value used when the binding cannot be resolved
     *  @return [Result], containing the resolved value or the error
     */
    suspend fun resolve(
        binding: String,
        data: Map<String, String>? = null,
        defaultValue: String? = null,
    ): Result<String> = try {
        // Any Throwable raised while resolving, not just an Exception, is returned as a failed
        // Result.
        withContext(Dispatchers.Default, AppRepositoryResolveClosure2(data, binding, defaultValue))
    } catch (t: Throwable) { Result.failure(t) }

    /**
     *  Resolve binding parameters for the entire string
     *
     *  @param bigString text to search and replace binding parameters in
     *  @param data datasource
     *  @return [Result] containing either the input with the binding params replaced with their resolved values or an error
     */
    suspend fun resolveEverything(
        bigString: String,
        data: Map<String, String>? = null,
    ): Result<String> = try {
        // Resolution runs on the Default dispatcher, since it is CPU work over the string. Any
        // error becomes a failed Result instead of a partially replaced string.
        val output = withContext(Dispatchers.Default, AppRepositoryResolveEverythingResolvedClosure(data, bigString))
        Result.success(output)
    } catch (t: Throwable) { Result.failure(t) }


    /**
     *  Load the command `cmd` on the IO dispatcher
     */
    suspend fun loadCommand(
        cmd: String,
        params: Map<String, String>? = null,
    ): Result<AppCommand> =
        withContext(dispatchers.IO, AppRepositoryLoadCommandClosure2(this, cmd, params))

}
