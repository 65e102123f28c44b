/*
 * Suspending function object that consumes the current JSON object's closing brace.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamClosure5(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        reader.endObject()
    }
}
