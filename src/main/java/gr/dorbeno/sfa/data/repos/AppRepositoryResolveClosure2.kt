/*
 * Resolves one binding expression against an optional row of values and wraps the resolved string
 * in a successful Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryResolveClosure2(
    private val data: Map<String, Any?>?,
    private val binding: String?,
    private val defaultValue: String?
) : suspend (CoroutineScope) -> Result<String?> {

    override suspend fun invoke(scope: CoroutineScope): Result<String?> {

        // The map is copied into a new HashMap inside a CursorRow so the resolver can browse its
        // columns; null data gives a null browser.
        val browser = data?.let { RowColumnBrowser(CursorRow().apply { put(HashMap(it)) }) }

        // Because nothing here catches, an exception from resolve propagates instead of becoming a
        // failed Result.
        return Result.success(
            DataBindingResolver.resolve(
                binding,
                browser,
                defaultValue,
                DataBindingResolver.ResultOutput.Throw)
        )
    }
}
