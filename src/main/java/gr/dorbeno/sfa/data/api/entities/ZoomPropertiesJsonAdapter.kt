/*
 * Maps ZoomProperties to and from JSON. Every field is nullable, so an absent key and a JSON null
 * both leave the property null, and building the object never fails for lack of data.
 * FormAttribute goes through Moshi's Any adapter, which yields maps, lists, strings, doubles or
 * booleans depending on the JSON shape. Unknown keys are skipped.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ZoomPropertiesJsonAdapter(moshi: Moshi) : JsonAdapter<ZoomProperties>() {
  private val options: JsonReader.Options = JsonReader.Options.of("FieldNameProperty",
      "FieldNameValue", "FormAlias", "FormAttribute")

  /**
   * Because this adapter is nullable, a JSON null returns null instead of throwing. It is shared
   * by all three string fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "fieldNameProperty")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "formAttribute")

  /**
   * 36 is the length of "GeneratedJsonAdapter(ZoomProperties)", which is 21 + 14 + 1.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ZoomProperties").append(')') }

  override fun fromJson(reader: JsonReader): ZoomProperties {
    var fieldNameProperty: String? = null
    var fieldNameValue: String? = null
    var formAlias: String? = null
    var formAttribute: Any? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No null check is made, so a later JSON null for a duplicate key replaces an earlier
        // string.
        0 -> fieldNameProperty = nullableStringAdapter.fromJson(reader)
        1 -> fieldNameValue = nullableStringAdapter.fromJson(reader)
        2 -> formAlias = nullableStringAdapter.fromJson(reader)
        3 -> formAttribute = nullableAnyAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"FormAlias":"x"}, the result has formAlias "x" and the other three properties null.
    return ZoomProperties(
        fieldNameProperty = fieldNameProperty,
        fieldNameValue = fieldNameValue,
        formAlias = formAlias,
        formAttribute = formAttribute
      )
  }

  override fun toJson(writer: JsonWriter, value: ZoomProperties?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Whether null fields appear as JSON nulls or are left out depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("FieldNameProperty")
    nullableStringAdapter.toJson(writer, value.fieldNameProperty)
    writer.name("FieldNameValue")
    nullableStringAdapter.toJson(writer, value.fieldNameValue)
    writer.name("FormAlias")
    nullableStringAdapter.toJson(writer, value.formAlias)
    writer.name("FormAttribute")
    nullableAnyAdapter.toJson(writer, value.formAttribute)
    writer.endObject()
  }
}
