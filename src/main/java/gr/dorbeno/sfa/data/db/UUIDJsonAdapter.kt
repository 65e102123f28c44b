/*
 * Converts UUID values to and from their string form in JSON; reading parses a string, writing
 * emits the UUID's text.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.util.UUID

class UUIDJsonAdapter : JsonAdapter<UUID>() {
    @FromJson
    override fun fromJson(reader: JsonReader): UUID? {
        return reader.nextString()?.let {
            UUID.fromString(it)
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: UUID?) {
        // A null UUID is written as JSON null.
        writer.value(value?.toString())
    }
}
