/*
 * Expands the bindings in a larger string against an optional row of values and returns the text
 * directly, not wrapped in a Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryResolveEverythingResolvedClosure(
    private val data: Map<String, Any?>?,
    private val bigString: String
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {

        // Null data leaves the browser null; otherwise the map is copied into a new CursorRow.
        val browser = data?.let { RowColumnBrowser(CursorRow().apply { put(HashMap(it)) }) }

        return DataBindingResolver.resolveEverything(
            bigString, browser,
            DataBindingResolver.ResultOutput.Throw)
    }
}
