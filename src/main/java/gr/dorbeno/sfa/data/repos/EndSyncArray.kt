/*
 * Consumes a JSON array's closing bracket from the given JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.endSyncArray(reader: JsonReader) = reader.endArray()
