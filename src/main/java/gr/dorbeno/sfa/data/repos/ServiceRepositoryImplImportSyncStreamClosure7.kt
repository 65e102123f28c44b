/*
 * Suspending function object returning the next property name inside a JSON object.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamClosure7(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> String {

    /**
     * Advances past the name; the scope goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope): String {
        return reader.nextName()
    }
}
