package gr.dorbeno.sfa.data.repos

import com.squareup.moshi.JsonAdapter
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.AppService
import gr.dorbeno.sfa.data.api.entities.PostResponseError
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.SuspendCursor
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableNodeInfo
import gr.dorbeno.sfa.modules.translations.Translator
import kotlinx.coroutines.withContext
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

abstract class AppRepository(
    internal val dispatchers: IDispatchers,
    translatorLoader: () -> Translator,
    appServiceInit: () -> AppService,
    JsonAdapter: () -> JsonAdapter<List<PostResponseError>>
) {
    /**
     * The factories run on first use only, not when the repository is built.
     */
    private val responseErrorListAdapter: JsonAdapter<List<PostResponseError>> by
        lazy(JsonAdapter)
    protected val translator: Translator by lazy(translatorLoader)

    protected val service: AppService by lazy { appServiceInit() }

    fun currentSchemaVersion(): Int = 149

    companion object {
        @JvmStatic
        protected lateinit var INSERT_ERROR_DB: String
    }

    open fun dispose() {}

    internal suspend fun <T> loadQueryData(
        db: Database,
        query: String,
        loadMethod: suspend (cursor: SuspendCursor, index: Int) -> T
    ): Result<List<Map<String, T>>> {
        return try {
            val res = mutableListOf<Map<String, T>>()
            // The cursor is closed by use even when loadMethod throws; that error comes back as a
            // failed Result instead of being thrown.
            db.query(query, arrayOf<String>()).getOrThrow.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A row whose columns all lack a name is still added, as an empty map.
                    do {
                        val row = mutableMapOf<String, T>()
                        for (i in 0 until cursor.columnCount) {
                            // Columns without a name are skipped
                            cursor.getColumnName(i)?.let { columnName ->
                                row[columnName] = loadMethod(cursor, i)
                            }
                        }
                        res.add(row)
                    } while (cursor.moveToNext())
                }
            }
            Result.success(res.toList())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    protected open suspend fun loadConfigurationFileData(path: String): Result<String> {
        return Result.failure(UnsupportedOperationException(path))
    }

    internal suspend fun <T> buildError(throwable: Throwable): Response<T> {
        return withContext(dispatchers.default) {
            // Only the cause is passed to resolveError, never the throwable itself, and the cause
            // may be null.
            val err = resolveError(throwable.cause)

            val body = err.toResponseBody()

            // The status code is 0 and the request URL is a placeholder, so callers can tell this
            // response never came from the network.
            Response.error<T>(
                body,
                okhttp3.Response.Builder()
                    .code(0)
                    .message(throwable.message ?: "Unknown error")
                    .protocol(Protocol.HTTP_1_1)
                    .request(Request.Builder().url("http://localhost/").build())
                    .build()
            )
        }
    }

    protected suspend fun <T> withResult(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Recursion has no visited set, so a table whose foreign key points to itself, or a cycle of
     * such keys, never ends.
     */
    private fun updateNodeFromForeignKeys(node: TableNodeInfo, tables: List<TableInfo>) {
        for (table in tables) {
            val count = table.foreignKeys
                .count {
                    it.reference.equals(node.table.name, ignoreCase = true)
                }
            if (count != 0) {
                val subNode = TableNodeInfo(table)
                node.children.add(subNode)
                updateNodeFromForeignKeys(subNode, tables)
            }
        }
    }

    /**
     * Rejoins the query parts around each %UUID% through [AppRepositoryResolveQueryClosure],
     * drops the last 36 characters and replaces %VALUE% with [value] (empty when null).
     */
    internal fun resolveQuery(query: String, value: String? = null): String {
        // Each part, including the empty ones from a leading or trailing %UUID%, goes through
        // AppRepositoryResolveQueryClosure; with no %UUID% the whole query is one part.
        val text = query.split("%UUID%")
            .joinToString(separator = "", transform = AppRepositoryResolveQueryClosure)

        // The last 36 characters are always cut, whatever they are, and a text shorter than 36
        // gives an empty result; %VALUE% is replaced after the cut, so a value never loses
        // characters to it.
        return text
            .dropLast(36)
            .replace("%VALUE%", value ?: "")
    }
}
