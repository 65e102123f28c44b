/*
 * Converts SourceData to and from a JSON object with the keys "FileData", "FileDescription",
 * "FileName" and "TagId", using one String adapter for every value. The first three keys are
 * required, while TagId may be absent, in which case the data class default applies. To honour
 * that default, reading calls a reflected constructor that takes a bit mask marking which
 * parameters should fall back to their defaults. That constructor is looked up once and cached in
 * constructorRef.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SourceDataJsonAdapter(moshi: Moshi) : JsonAdapter<SourceData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("FileData", "FileDescription",
      "FileName", "TagId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "fileData")

  /**
   * Marked volatile so that a constructor cached by one thread is visible to other threads. Two
   * threads racing here may each perform the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SourceData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"SourceData"})"

  override fun fromJson(reader: JsonReader): SourceData {
    var fileData: String? = null
    var fileDescription: String? = null
    var fileName: String? = null
    var tagId: String? = null
    // All bits set means every defaultable parameter uses its default. Clearing a bit marks that
    // parameter as supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> fileData = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileData",
            "FileData", reader)
        1 -> fileDescription = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("fileDescription", "FileDescription", reader)
        2 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
            "FileName", reader)
        3 -> {
          tagId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tagId", "TagId",
              reader)
          // $mask = $mask and (1 shl 3).inv()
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
    // On first use, looks up the constructor that takes four Strings, the Int mask and the marker
    // type, then stores it for later calls.
    val localConstructor = this.constructorRef ?:
        SourceData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // A missing required field throws here. tagId is null only while its mask bit is still set,
    // and in that case the default replaces it.
    return localConstructor.newInstance(fileData ?: throw Util.missingProperty("fileData",
        "FileData", reader), fileDescription ?: throw Util.missingProperty("fileDescription",
        "FileDescription", reader), fileName ?: throw Util.missingProperty("fileName", "FileName",
        reader), tagId, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: SourceData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("FileData")
    stringAdapter.toJson(writer, value.fileData)
    writer.name("FileDescription")
    stringAdapter.toJson(writer, value.fileDescription)
    writer.name("FileName")
    stringAdapter.toJson(writer, value.fileName)
    writer.name("TagId")
    stringAdapter.toJson(writer, value.tagId)
    writer.endObject()
  }
}
