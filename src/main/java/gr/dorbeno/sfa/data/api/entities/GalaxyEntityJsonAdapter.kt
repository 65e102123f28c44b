/*
 * Converts GalaxyEntity to and from a JSON object with Moshi. fromJson walks the object's keys,
 * matches each one to an index in options and fills local variables. Unknown keys are skipped, and
 * a JSON null for any field throws. It then builds the entity through a cached reflective
 * constructor that takes a bitmask saying which defaulted parameters to fill in. toJson writes all
 * four keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GalaxyEntityJsonAdapter(moshi: Moshi) : JsonAdapter<GalaxyEntity>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
    "Name", "GlxEntityName", "PageSize", "SyncAllProfiles")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet(),
      "pageSize")

  private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(),
      "perProfile")

  /**
   * The constructor is looked up once and reused. Because the field is volatile, other threads see
   * the stored constructor, and two threads that race here only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<GalaxyEntity>? = null

  override fun fromJson(reader: JsonReader): GalaxyEntity {
    var name: String? = null
    var entityName: String? = null
    var pageSize: Int? = null
    var perProfile: Boolean = false

    // Cleared bits mark constructor parameters read from the JSON; set bits use their defaults
    var mask: Int = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "Name", reader)
          }
        }
        1 -> {
          entityName = stringAdapter.fromJson(reader)
          if (entityName == null) {
            throw Util.unexpectedNull("entityName", "GlxEntityName", reader)
          }
        }
        2 -> {
          pageSize = intAdapter.fromJson(reader)
          if (pageSize == null) {
            throw Util.unexpectedNull("pageSize", "PageSize", reader)
          }
        }
        3 -> {
          perProfile = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("perProfile", "SyncAllProfiles", reader)
          // Bit 3 (value 8) belongs to the fourth parameter, perProfile. For example, mask starts
          // at -1, so if this key never appears the bit stays set and the default false is used.
          // Once the key is read, mask becomes -9 and the parsed value is kept.
          mask = mask and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The constructor looked up takes the four fields plus an int mask and a marker parameter,
    // which is the signature Kotlin gives a constructor that has default values.
    val constructor = constructorRef ?:
        GalaxyEntity::class.java.getDeclaredConstructor(String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // Name, GlxEntityName and PageSize have no default, so an absent key throws missingProperty
    // here. A key that held an explicit null already threw unexpectedNull inside the loop.
    return constructor.newInstance(name ?:
        throw Util.missingProperty("name", "Name", reader),
        entityName ?: throw Util.missingProperty("entityName", "GlxEntityName", reader),
        pageSize ?: throw Util.missingProperty("pageSize", "PageSize", reader),
        perProfile,
        mask,
        null)
  }

  override fun toJson(writer: JsonWriter, value: GalaxyEntity?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Name")
    stringAdapter.toJson(writer, value.name)
    writer.name("GlxEntityName")
    stringAdapter.toJson(writer, value.entityName)
    writer.name("PageSize")
    intAdapter.toJson(writer, value.pageSize)
    writer.name("SyncAllProfiles")
    booleanAdapter.toJson(writer, value.perProfile)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("GalaxyEntity").append(')') }
}
