/*
 * Converts between java.util.Date and a JSON number for Moshi: reading takes a long, and writing
 * emits the date's epoch milliseconds.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import gr.dorbeno.sfa.utils.date.toDate
import java.util.Date

@Suppress("UNUSED")
class DateJsonAdapter : JsonAdapter<Date>() {
    @FromJson
    override fun fromJson(reader: JsonReader): Date {
        // Reading never yields null: nextLong throws when the next token is not a number.
        return reader.nextLong().toDate()
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Date?) {
        writer.value(value?.time)
    }
}
