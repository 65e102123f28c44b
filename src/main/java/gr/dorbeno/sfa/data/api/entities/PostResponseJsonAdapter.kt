/*
 * Converts PostResponse to and from a JSON object with keys ErrorCode, Message, StackTrace and
 * Errors. Every property is nullable and none is checked as required, so an absent or null key
 * just leaves that property null, and the plain constructor is called directly. The Errors array
 * goes to a Moshi list adapter, which reads each element with whatever adapter Moshi resolves for
 * PostResponseError.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PostResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PostResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ErrorCode", "Message",
      "StackTrace", "Errors")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "errorCode")

  private val nullableListOfPostResponseErrorAdapter:
      JsonAdapter<List<PostResponseError>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      PostResponseError::class.java), setOf(), "errors")

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("PostResponse").append(')') }

  override fun fromJson(reader: JsonReader): PostResponse {
    var errorCode: String? = null
    var message: String? = null
    var stackTrace: String? = null
    var errors: List<PostResponseError>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If a key repeats, the later value overwrites the earlier one. Keys not in options reach
        // the -1 branch and are skipped together with their values.
        0 -> errorCode = nullableStringAdapter.fromJson(reader)
        1 -> message = nullableStringAdapter.fromJson(reader)
        2 -> stackTrace = nullableStringAdapter.fromJson(reader)
        3 -> errors = nullableListOfPostResponseErrorAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PostResponse(
        errorCode = errorCode,
        message = message,
        stackTrace = stackTrace,
        errors = errors
    )
  }

  /**
   * A null root throws instead of writing JSON null. The four keys are always written in the same
   * order as the options list.
   */
  override fun toJson(writer: JsonWriter, value: PostResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ErrorCode")
    nullableStringAdapter.toJson(writer, value.errorCode)
    writer.name("Message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("StackTrace")
    nullableStringAdapter.toJson(writer, value.stackTrace)
    writer.name("Errors")
    nullableListOfPostResponseErrorAdapter.toJson(writer, value.errors)
    writer.endObject()
  }
}
