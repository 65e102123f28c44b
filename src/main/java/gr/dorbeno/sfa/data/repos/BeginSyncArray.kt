/*
 * Consumes a JSON array's opening bracket from the given JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.beginSyncArray(reader: JsonReader) = reader.beginArray()
