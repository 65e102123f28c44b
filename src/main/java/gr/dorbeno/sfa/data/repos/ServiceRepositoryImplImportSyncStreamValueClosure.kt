package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamValueClosure(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // Numeric tokens come back as text too.
        return reader.nextString()
    }
}
