/*
 * Consumes a JSON null value from the shared JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure9(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws unless the next token is a literal null.
        reader.get()!!.nextNull()
    }
}
