/*
 * Peeks at the next token type of the shared JsonReader without consuming it.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import android.util.JsonToken

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceRepositoryImportSyncStreamTokenClosure(
    private val reader: AtomicReference<JsonReader?>,
) : suspend (CoroutineScope) -> JsonToken {
    override suspend fun invoke(scope: CoroutineScope): JsonToken {
        // Yields END_DOCUMENT after all input is consumed.
        return reader.get()!!.peek()
    }
}
