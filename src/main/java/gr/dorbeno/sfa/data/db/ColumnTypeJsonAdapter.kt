/*
 * Reads a column type from any JSON string through ColumnType.fromString and writes it back as the
 * SQLite keyword, so "nvarchar" reads as Text and writes as "TEXT".
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class ColumnTypeJsonAdapter : JsonAdapter<ColumnType>() {
    @FromJson
    override fun fromJson(reader: JsonReader): ColumnType? {
        // A JSON null makes nextString throw rather than return null.
        return reader.nextString()?.let { ColumnType.fromString(it) }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: ColumnType?) {
        // Null falls into the else branch and throws.
        when (value) {
            ColumnType.Text -> writer.value("TEXT")
            ColumnType.Int -> writer.value("INTEGER")
            ColumnType.Real -> writer.value("REAL")
            ColumnType.Blob -> writer.value("BLOB")
            else -> throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
    }
}
