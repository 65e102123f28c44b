/*
 * Converts ShiftData to and from a JSON object with Moshi. Reading matches each key against the
 * fixed option list, decodes the value with the delegate adapter for its type, and records in a
 * bitmask which properties appeared, skipping unknown keys. The bitmask then goes to ShiftData's
 * default-arguments constructor, which is looked up once by reflection and cached, so absent
 * properties keep their declared defaults. Writing emits all eleven properties in a fixed order.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date
import java.util.UUID

class ShiftDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ShiftData>() {
  /**
   * Order matters here: selectName returns the index within this list, and the when branches in
   * fromJson depend on those indexes, so inserting a name shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "start", "end", "mileageStart",
      "mileageEnd", "transportId", "notes", "locStartLng", "locStartLat", "locEndLng",
      "locEndLat")

  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "id")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
      emptySet(), "start")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "mileageStart")

  private val nullableUUIDAdapter: JsonAdapter<UUID?> = moshi.adapter(UUID::class.java, emptySet(),
      "transportId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "notes")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "locStartLng")

  /**
   * Holds the cached reflective constructor. It is volatile so a value stored by one thread is
   * seen by others, and concurrent first calls may each look it up, which only repeats the work.
   */
  @Volatile
  private var constructorRef: Constructor<ShiftData>? = null

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("ShiftData").append(')') }

  public override fun fromJson(reader: JsonReader): ShiftData {
    var id: UUID? = null
    var start: Date? = null
    var end: Date? = null
    var mileageStart: Int? = null
    var mileageEnd: Int? = null
    var transportId: UUID? = null
    var notes: String? = null
    var locStartLng: Float? = null
    var locStartLat: Float? = null
    var locEndLng: Float? = null
    var locEndLat: Float? = null
    // All bits start set, which means every optional parameter takes its default. Each branch
    // clears bit n for the option it reads: for example, reading "notes" (index 6) gives mask and
    // 0xffffffbf, which clears bit 6. Bit 0, for id, is never cleared.
    var mask: Int = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // id is required. An explicit JSON null throws here, while an absent id throws later, when
        // the constructor arguments are built.
        0 -> id = uUIDAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          // A JSON null still clears the bit, so it replaces the default with null rather than
          // keeping the default.
          start = nullableDateAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          end = nullableDateAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          mileageStart = nullableIntAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          mileageEnd = nullableIntAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          transportId = nullableUUIDAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          notes = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          locStartLng = nullableFloatAdapter.fromJson(reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          locStartLat = nullableFloatAdapter.fromJson(reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> {
          locEndLng = nullableFloatAdapter.fromJson(reader)
          mask = mask and 0xfffffdff.toInt()
        }
        10 -> {
          locEndLat = nullableFloatAdapter.fromJson(reader)
          mask = mask and 0xfffffbff.toInt()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter types are the eleven properties, then the Int bitmask and the marker, matching
    // the constructor Kotlin provides for classes with default arguments.
    val localConstructor: Constructor<ShiftData> = this.constructorRef ?:
        ShiftData::class.java.getDeclaredConstructor(UUID::class.java,
        Date::class.java, Date::class.java, Int::class.javaObjectType,
        Int::class.javaObjectType, UUID::class.java, String::class.java,
        Float::class.javaObjectType, Float::class.javaObjectType, Float::class.javaObjectType,
        Float::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter, and mask tells the constructor which arguments
    // to ignore.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        start,
        end,
        mileageStart,
        mileageEnd,
        transportId,
        notes,
        locStartLng,
        locStartLat,
        locEndLng,
        locEndLat,
        mask,
        /* DefaultConstructorMarker */ null)
  }

  /**
   * Writing uses no mask, so every property is named. Null values are written or dropped as the
   * writer's serializeNulls setting decides, and a null ShiftData throws unless the adapter is
   * wrapped with nullSafe.
   */
  public override fun toJson(writer: JsonWriter, value: ShiftData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    uUIDAdapter.toJson(writer, value.id)
    writer.name("start")
    nullableDateAdapter.toJson(writer, value.start)
    writer.name("end")
    nullableDateAdapter.toJson(writer, value.end)
    writer.name("mileageStart")
    nullableIntAdapter.toJson(writer, value.mileageStart)
    writer.name("mileageEnd")
    nullableIntAdapter.toJson(writer, value.mileageEnd)
    writer.name("transportId")
    nullableUUIDAdapter.toJson(writer, value.transportId)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value.notes)
    writer.name("locStartLng")
    nullableFloatAdapter.toJson(writer, value.locStartLng)
    writer.name("locStartLat")
    nullableFloatAdapter.toJson(writer, value.locStartLat)
    writer.name("locEndLng")
    nullableFloatAdapter.toJson(writer, value.locEndLng)
    writer.name("locEndLat")
    nullableFloatAdapter.toJson(writer, value.locEndLat)
    writer.endObject()
  }
}
