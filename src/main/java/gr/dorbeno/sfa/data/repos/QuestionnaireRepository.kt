/*
 * Loads questionnaire data by running a stored query for each view entity on the IO dispatcher. A
 * query definition is read once by entity path and cached by entity name. Its bracketed variables
 * are substituted, the entity's filters and sorting are appended, and the resulting SQL runs
 * through the base repository's query loader.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.collections.opt
import kotlinx.coroutines.withContext

@Suppress("MemberVisibilityCanBePrivate")
class QuestionnaireRepository (
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers
): AppRepository(app, dbm, fm, prefs, client, btm, dispatchers) {

    companion object {
        const val TAG = "QuestionnaireRepository"
    }

    /**
     * Entries are never removed, so a cached definition is not reread while this repository lives.
     */
    private val queries = mutableMapOf<String, QueryInfo>()

    suspend fun loadQuestionData(entity: ViewEntity, variables: Map<String, String> = mapOf()): Result<List<Map<String, String>>> = withContext(dispatchers.IO) {

        this@QuestionnaireRepository.runCatching {

            var queryInfo = queries.opt(entity.name) ?: loadQueryInfo(entity.path).getOrThrow
            if (!queries.containsKey(entity.name)) queries[entity.name] = queryInfo
            var query = queryInfo.query
            for (v in queryInfo.variables) {
                val value = variables.opt(v)
                if (value != null) {
                    // Matching ignores case, so a customer value of 42 replaces [[CUSTOMER]] with
                    // 42. Variables with no supplied value stay in the text unchanged.
                    query = query.replace("[[$v]]", value, true)
                }
            }
            // The WHERE clause must come before the ORDER BY clause for valid SQL.
            if (!entity.filters.isNullOrBlank()) query += " WHERE ${entity.filters}"
            if (!entity.sorting.isNullOrBlank()) query += " ORDER BY ${entity.sorting}"

            loadQuery(query).getOrThrow
        }
    }
}
