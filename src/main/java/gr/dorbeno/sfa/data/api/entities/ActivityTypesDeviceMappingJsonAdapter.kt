/*
 * Converts ActivityTypesDeviceMapping to and from JSON with Moshi. fromJson gathers each known key
 * into a local and throws when a required value is null or missing. It then builds the object
 * through the data class's synthetic defaults constructor, so Kotlin defaults apply only to keys
 * that never appeared. The constructor is found by reflection once and cached. toJson writes all
 * five keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActivityTypesDeviceMappingJsonAdapter(moshi: Moshi) : JsonAdapter<ActivityTypesDeviceMapping>() {
    /**
     * Index order matches the branches in fromJson, from 0 for MappedActivityTypeId to 4; any
     * other name selects -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "MappedActivityTypeId", "ActivityTypeKind", "IsDefault",
        "UseMerchandisingQtyHistoryForm", "UseMerchandisingQtySalesHistoryForm")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "mappedActivityTypeId")


    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "isDefault")


    /**
     * The boxed Integer type lets a JSON null read as null instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "useMerchandisingQtyHistoryForm")


    /**
     * Volatile makes a cached value visible across threads; concurrent first calls may each look
     * the constructor up.
     */
    @Volatile
    private var constructorRef: Constructor<ActivityTypesDeviceMapping>? = null


    override fun toString(): String = buildString(48) {
            append("GeneratedJsonAdapter(").append("ActivityTypesDeviceMapping").append(')')
        }


    override fun fromJson(reader: JsonReader): ActivityTypesDeviceMapping {
        var mappedActivityTypeId: String? = null
        var activityTypeKind: String? = null
        var isDefault: Int? = null
        var useMerchandisingQtyHistoryForm: Int? = null
        var useMerchandisingQtySalesHistoryForm: Int? = null
        // A set bit n gives constructor parameter n its Kotlin default; reading a defaulted key
        // clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value; a JSON null here throws at once.
                0 -> mappedActivityTypeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mappedActivityTypeId", "MappedActivityTypeId", reader)
                1 -> activityTypeKind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activityTypeKind", "ActivityTypeKind", reader)
                2 -> isDefault = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDefault", "IsDefault", reader)
                3 -> {
                    useMerchandisingQtyHistoryForm = nullableIntAdapter.fromJson(reader)
                    // The bit clears even for a null value, so a present null beats the default;
                    // reading both keys gives -25.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    useMerchandisingQtySalesHistoryForm = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST")

        val localConstructor = this.constructorRef ?:
                ActivityTypesDeviceMapping::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Int::class.javaObjectType,
                    Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
        // Required fields still null were absent and raise a missing-property error.
        return localConstructor.newInstance(
            mappedActivityTypeId ?: throw Util.missingProperty("mappedActivityTypeId", "MappedActivityTypeId", reader),
            activityTypeKind ?: throw Util.missingProperty("activityTypeKind", "ActivityTypeKind", reader),
            isDefault ?: throw Util.missingProperty("isDefault", "IsDefault", reader),
            useMerchandisingQtyHistoryForm,
            useMerchandisingQtySalesHistoryForm,
            mask0,
            /*DefaultConstructorMarker*/null
        )
    }


    /**
     * A null flag is written as JSON null only if the writer serializes nulls; otherwise the key
     * is dropped.
     */
    override fun toJson(writer: JsonWriter, value: ActivityTypesDeviceMapping?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("MappedActivityTypeId")
        stringAdapter.toJson(writer, value.mappedActivityTypeId)
        writer.name("ActivityTypeKind")
        stringAdapter.toJson(writer, value.activityTypeKind)
        writer.name("IsDefault")
        intAdapter.toJson(writer, value.isDefault)
        writer.name("UseMerchandisingQtyHistoryForm")
        nullableIntAdapter.toJson(writer, value.useMerchandisingQtyHistoryForm)
        writer.name("UseMerchandisingQtySalesHistoryForm")
        nullableIntAdapter.toJson(writer, value.useMerchandisingQtySalesHistoryForm)
        writer.endObject()
    }
}
