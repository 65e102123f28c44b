/*
 * Returns the next property name from the shared JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure8(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // Requires a NAME token next; the reader then sits on that property's value.
        return reader.get()!!.nextName()
    }
}
