/*
 * Starts reading a JSON array on the JsonReader held in the shared reference.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure2(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws if no reader has been stored in the reference yet.
        reader.get()!!.beginArray()
    }
}
