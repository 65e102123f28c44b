package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import android.util.JsonToken
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamTokenClosure(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> JsonToken {

    /**
     * Repeated calls return the same token type.
     */
    override suspend fun invoke(scope: CoroutineScope): JsonToken {
        return reader.peek()
    }
}
