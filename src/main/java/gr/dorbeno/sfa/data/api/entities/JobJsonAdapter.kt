/*
 * Converts a Job to and from a JSON object keyed Action, EntityID, EntityName and SourceData.
 * fromJson accepts the keys in any order and dispatches on the options index. It hands the nested
 * SourceData value to that type's own adapter from Moshi. It builds the Job only once all four
 * values have been seen and throws otherwise. toJson writes the keys in the fixed order listed in
 * options.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JobJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Job>() {
  /**
   * Order matters: selectName returns these positions, so index 3 means SourceData.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Action", "EntityID", "EntityName",
      "SourceData")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  /**
   * SourceData's adapter is looked up once at construction, and its parsing rules live in that
   * adapter.
   */
  private val sourceDataAdapter: JsonAdapter<SourceData> = moshi.adapter(SourceData::class.java,
      emptySet(), "sourceData")

  /**
   * 25 is the exact result length: 21 characters for the prefix, 3 for "Job" and 1 for ")".
   */
  override fun toString(): String = buildString(25) {
      append("GeneratedJsonAdapter(").append("Job").append(')') }

  override fun fromJson(reader: JsonReader): Job {
    var action: String? = null
    var entityID: String? = null
    var entityName: String? = null
    var sourceData: SourceData? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action", "Action",
                reader)
        }
        1 -> {
            entityID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entityID",
                "EntityID", reader)
        }
        2 -> {
            entityName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entityName",
                "EntityName", reader)
        }
        3 -> {
            // A JSON null here throws at once instead of being treated as an absent key.
            sourceData = sourceDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sourceData",
                "SourceData", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the four keys is absent from the object, this throws a missing-property error that
    // names it.
    return Job(
        action = action ?: throw Util.missingProperty("action", "Action", reader),
        entityID = entityID ?: throw Util.missingProperty("entityID", "EntityID", reader),
        entityName = entityName ?: throw Util.missingProperty("entityName", "EntityName", reader),
        sourceData = sourceData ?: throw Util.missingProperty("sourceData", "SourceData", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Job?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Action")
    stringAdapter.toJson(writer, value.action)
    writer.name("EntityID")
    stringAdapter.toJson(writer, value.entityID)
    writer.name("EntityName")
    stringAdapter.toJson(writer, value.entityName)
    writer.name("SourceData")
    sourceDataAdapter.toJson(writer, value.sourceData)
    writer.endObject()
  }
}
