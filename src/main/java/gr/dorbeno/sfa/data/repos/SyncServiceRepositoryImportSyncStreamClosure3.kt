/*
 * Consumes the closing bracket of the current JSON array on the shared JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure3(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // JsonReader throws unless the next token is END_ARRAY.
        reader.get()!!.endArray()
    }
}
