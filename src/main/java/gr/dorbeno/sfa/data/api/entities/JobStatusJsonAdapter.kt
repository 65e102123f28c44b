/*
 * Reads and writes a JobStatus as a one-key JSON object. The Ids array is handed to a List<Int>
 * adapter that Moshi builds from a parameterised type, and other keys are skipped when reading.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class JobStatusJsonAdapter(
  moshi: Moshi
) : JsonAdapter<JobStatus>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Ids")

  /**
   * The boxed Integer type is needed because a generic List cannot hold primitives, and the
   * parameterised type lets Moshi find its list adapter.
   */
  private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(
      List::class.java, Int::class.javaObjectType), emptySet(), "ids")

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("JobStatus").append(')') }

  override fun fromJson(reader: JsonReader): JobStatus {
    var ids: List<Int>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A null Ids value fails here; an empty array is accepted and yields an empty list.
            ids = listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ids", "Ids", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Throws when the object had no Ids key at all.
    return JobStatus(
        ids = ids ?: throw Util.missingProperty("ids", "Ids", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: JobStatus?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Ids")
    listOfIntAdapter.toJson(writer, value.ids)
    writer.endObject()
  }
}
