/*
 * Suspending function object that consumes and discards a JSON null literal from the captured
 * reader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamClosure8(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        reader.nextNull()
    }
}
