/*
 * Reads and writes ShiftEntity JSON objects through Moshi, using delegate adapters that are built
 * once in the constructor. fromJson walks the object's keys and matches each one against the fixed
 * options table. It stores each decoded value in a local and records in a bitmask which defaulted
 * fields were present. It then builds the entity through a constructor found by reflection and
 * cached after the first read. toJson writes all ten keys in one fixed order.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID

class ShiftEntityJsonAdapter(moshi: Moshi) : JsonAdapter<ShiftEntity>() {
    /**
     * Order matters: selectName returns the index of the matched name in this list, and the when
     * branches in fromJson are keyed by those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("WorkShiftLogId", "ResourceId",
            "Start", "Finish", "TransportMeansId", "MilageStart", "MilageFinish", "Notes",
            "CoordinatesStart", "CoordinatesFinish")

    /**
     * One delegate serves both WorkShiftLogId and ResourceId; likewise stringAdapter serves Start
     * and Notes, and nullableStringAdapter serves Finish and both coordinate fields.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
            "WorkShiftLogId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "Start")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "Finish")

    private val nullableUUIDAdapter: JsonAdapter<UUID?> = moshi.adapter(UUID::class.java,
            emptySet(), "TransportMeansId")

    /**
     * Int::class.java is the primitive int type, so this delegate is for non-null mileage;
     * MilageFinish uses the boxed type below so it may be null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "MilageStart")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "MilageFinish")

    /**
     * Holds the default-arguments constructor after the first fromJson; concurrent first calls may
     * each look it up and store it, and every lookup yields the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ShiftEntity>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ShiftEntity)"

    override fun fromJson(reader: JsonReader): ShiftEntity {
        var workShiftLogId: UUID? = null
        var resourceId: UUID? = null
        var start: String? = null
        var finish: String? = null
        var transportMeansId: UUID? = null
        var milageStart: Int? = null
        var milageFinish: Int? = null
        var notes: String? = null
        var coordinatesStart: String? = null
        var coordinatesFinish: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped rather than failing, and a key seen twice keeps its last
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field throws here, while a missing key is caught
                    // later, when the constructor arguments are built.
                    workShiftLogId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("WorkShiftLogId", "WorkShiftLogId", reader)
                }
                1 -> {
                    resourceId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ResourceId", "ResourceId", reader)
                }
                2 -> {
                    start = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Start", "Start", reader)
                }
                3 -> {
                    finish = nullableStringAdapter.fromJson(reader)
                    // Clears bit 3, the position of finish among the constructor parameters, so
                    // the JSON value replaces the default even when that value is null.
                    mask = mask and 0xfffffff7u.toInt()
                }
                4 -> {
                    transportMeansId = nullableUUIDAdapter.fromJson(reader)
                    mask = mask and 0xffffffefu.toInt()
                }
                5 -> {
                    milageStart = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("MilageStart", "MilageStart", reader)
                }
                6 -> {
                    milageFinish = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xffffffbfu.toInt()
                }
                7 -> {
                    notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Notes", "Notes", reader)
                    mask = mask and 0xffffff7fu.toInt()
                }
                8 -> {
                    coordinatesStart = nullableStringAdapter.fromJson(reader)
                }
                9 -> {
                    coordinatesFinish = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffdffu.toInt()
                }
            }
        }
        reader.endObject()
        // The ten field types are followed by the int mask and a marker parameter, which is the
        // shape Kotlin gives a constructor with default arguments; a set bit tells it to use that
        // parameter's default.
        val localConstructor = constructorRef ?: ShiftEntity::class.java.getDeclaredConstructor(
                UUID::class.java,
                UUID::class.java,
                String::class.java,
                String::class.java,
                UUID::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // For example, if Finish and Notes are the only defaulted fields present, mask is -1 with
        // bits 3 and 7 cleared, 0xffffff77, so those two values are used and the other defaults
        // apply; a required field still null here was absent and raises missingProperty.
        return localConstructor.newInstance(
                workShiftLogId ?: throw Util.missingProperty("WorkShiftLogId", "WorkShiftLogId", reader),
                resourceId ?: throw Util.missingProperty("ResourceId", "ResourceId", reader),
                start ?: throw Util.missingProperty("Start", "Start", reader),
                finish,
                transportMeansId,
                milageStart ?: throw Util.missingProperty("MilageStart", "MilageStart", reader),
                milageFinish,
                notes,
                coordinatesStart,
                coordinatesFinish,
                mask,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: ShiftEntity?) {
        // Callers that need to write a null must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table, and every key is written on
        // each call.
        writer.beginObject()
        writer.name("WorkShiftLogId")
        uUIDAdapter.toJson(writer, value.WorkShiftLogId)
        writer.name("ResourceId")
        uUIDAdapter.toJson(writer, value.ResourceId)
        writer.name("Start")
        stringAdapter.toJson(writer, value.Start)
        writer.name("Finish")
        nullableStringAdapter.toJson(writer, value.Finish)
        writer.name("TransportMeansId")
        nullableUUIDAdapter.toJson(writer, value.TransportMeansId)
        writer.name("MilageStart")
        intAdapter.toJson(writer, value.MilageStart)
        writer.name("MilageFinish")
        nullableIntAdapter.toJson(writer, value.MilageFinish)
        writer.name("Notes")
        stringAdapter.toJson(writer, value.Notes)
        writer.name("CoordinatesStart")
        nullableStringAdapter.toJson(writer, value.CoordinatesStart)
        writer.name("CoordinatesFinish")
        nullableStringAdapter.toJson(writer, value.CoordinatesFinish)
        writer.endObject()
    }
}
