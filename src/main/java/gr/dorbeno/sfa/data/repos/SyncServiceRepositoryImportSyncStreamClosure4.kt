/*
 * Starts reading a JSON object on the JsonReader held in the shared reference.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamClosure4(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // JsonReader throws unless the next token is BEGIN_OBJECT.
        reader.get()!!.beginObject()
    }
}
