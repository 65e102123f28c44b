package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

internal class ServiceRepositoryImplImportSyncStreamValueClosure2(
    private val reader: JsonReader
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // Works for numeric tokens as well.
        return reader.nextString()
    }
}
