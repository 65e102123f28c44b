/*
 * Converts ColumnInfo to and from a JSON object using Moshi. fromJson reads keys one at a time and
 * matches each by index against a fixed name list. It keeps each decoded value in a local and
 * builds ColumnInfo once the object closes, failing if Name or DataType was absent. toJson writes
 * the six fields in a fixed order. Element adapters come from the Moshi instance passed in, so
 * ColumnType handling depends on what that instance has registered.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ColumnInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ColumnInfo>() {
    /**
     * The position of each name here is the case number selectName returns in fromJson, so
     * reordering this list means renumbering those cases.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "Name", "DataType",
        "AllowNull", "IsUnique",
        "PrimaryKey", "DefaultValue"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "name")
    private val columnTypeAdapter: JsonAdapter<ColumnType> = moshi.adapter(ColumnType::class.java,
        emptySet(), "type")
    /**
     * javaPrimitiveType requests the primitive boolean adapter; this one instance serves all three
     * flag fields.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "nullable")
    /**
     * This is the same String type as stringAdapter but typed nullable, since only DefaultValue
     * may legitimately be JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "defaultValue")

    override fun toString(): String {
        val sb = StringBuilder(32)
        sb.append("GeneratedJsonAdapter(").append("ColumnInfo").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ColumnInfo {
        var name: String? = null
        var type: ColumnType? = null

        // Start from the ColumnInfo defaults for properties absent in the JSON
        var nullable: Boolean = true
        var isUnique: Boolean = false
        var primaryKey: Boolean = false
        var defaultValue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the option index for a known key, or -1 for any other key.
            when (reader.selectName(options)) {
                // An explicit JSON null throws instead of keeping the default; for example,
                // AllowNull: null fails, while leaving AllowNull out keeps true.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name",
                    "Name",
                    reader
                )
                1 -> type = columnTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "type",
                    "DataType",
                    reader
                )
                2 -> nullable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "nullable",
                    "AllowNull",
                    reader
                )
                3 -> isUnique = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "isUnique",
                    "IsUnique",
                    reader
                )
                4 -> primaryKey = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "primaryKey",
                    "PrimaryKey",
                    reader
                )
                5 -> defaultValue = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are consumed name first, then value, so the reader is
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Duplicate keys are not rejected; the last occurrence wins because each case overwrites
        // its local.
        return ColumnInfo(
            name = name ?: throw Util.missingProperty("name", "Name", reader),
            type = type ?: throw Util.missingProperty("type", "DataType", reader),
            nullable = nullable,
            isUnique = isUnique,
            primaryKey = primaryKey,
            defaultValue = defaultValue
        )
    }

    override fun toJson(writer: JsonWriter, value: ColumnInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("DataType")
        columnTypeAdapter.toJson(writer, value.type)
        writer.name("AllowNull")
        booleanAdapter.toJson(writer, value.nullable)
        writer.name("IsUnique")
        booleanAdapter.toJson(writer, value.isUnique)
        writer.name("PrimaryKey")
        booleanAdapter.toJson(writer, value.primaryKey)
        writer.name("DefaultValue")
        nullableStringAdapter.toJson(writer, value.defaultValue)
        writer.endObject()
    }
}
