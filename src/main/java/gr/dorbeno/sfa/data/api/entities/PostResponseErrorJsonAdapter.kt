/*
 * Converts PostResponseError to and from a JSON object whose keys MessageFullCode,
 * MessageQualifier, MessageDescription and Kind map to code, qualifier, description and kind.
 * While reading, it records in a bitmask which keys appeared. It then builds the object through
 * the Kotlin default-arguments constructor, which it looks up by reflection once and caches, so
 * absent keys take the class's declared defaults. Writing emits all four keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PostResponseErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PostResponseError>() {
  /**
   * selectName returns the position of a key in this list, and fromJson branches on positions 0 to
   * 3, so the order here must match those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("MessageFullCode",
      "MessageQualifier", "MessageDescription", "Kind")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "description")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(), "kind")

  /**
   * Filled on the first parse and reused after that. Volatile makes the stored reference visible
   * to other threads, and two threads racing on the first parse only repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PostResponseError>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PostResponseError").append(')')
  }

  override fun fromJson(reader: JsonReader): PostResponseError {
    var code: String? = null
    var qualifier: String? = null
    var description: String? = null
    var kind: Int? = 0
    // Every bit starts set, and each key read clears its own bit: 0 for code, 1 for qualifier, 2
    // for description, 3 for kind. Bits still set tell the constructor to use that parameter's
    // default. Example: a body with only MessageDescription leaves 0xfffffffb, so code, qualifier
    // and kind are defaulted.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          qualifier = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
              "MessageDescription", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          kind = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "Kind",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor = constructorRef ?:
        PostResponseError::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it }
    return localConstructor.newInstance(
        code,
        qualifier,
        description,
        kind,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: PostResponseError?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("MessageFullCode")
    nullableStringAdapter.toJson(writer, value.code)
    writer.name("MessageQualifier")
    nullableStringAdapter.toJson(writer, value.qualifier)
    writer.name("MessageDescription")
    stringAdapter.toJson(writer, value.description)
    writer.name("Kind")
    intAdapter.toJson(writer, value.kind)
    writer.endObject()
  }
}
