/*
 * Consumes a JSON object's opening brace from the given JsonReader.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.beginSyncObject(reader: JsonReader) = reader.beginObject()
