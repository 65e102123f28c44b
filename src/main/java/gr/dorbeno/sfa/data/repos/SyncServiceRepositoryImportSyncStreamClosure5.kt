/*
 * Consumes the closing brace of the current JSON object on the shared JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure5(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws unless the next token is END_OBJECT.
        reader.get()!!.endObject()
    }
}
