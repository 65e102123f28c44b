/*
 * Converts between BalanceWarehouse objects and JSON objects keyed WarehouseId, IsMain and
 * AllowSales. Reading walks the object once and skips unknown keys. It then builds the result
 * through a constructor found by reflection, which also takes a bitmask of the fields that were
 * absent. Writing always emits all three keys in that fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Source:
 *
 * ```
 * data class BalanceWarehouse(
 * @Json(name = "WarehouseId")
 * val id: String,
 * @Json(name = "IsMain")
 * val main: Int,
 * @Json(name = "AllowSales")
 * val sales: Int
 * )
 * ```
 */
class BalanceWarehouseJsonAdapter(moshi: Moshi) :
    JsonAdapter<BalanceWarehouse>() {
    /**
     * The position of each key here is the index that selectName returns, so the when branches 0,
     * 1 and 2 depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("WarehouseId", "IsMain", "AllowSales")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "main")
    /**
     * Caches the reflective constructor lookup for later calls; if two threads race, both just
     * perform the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<BalanceWarehouse>? = null

    override fun fromJson(reader: JsonReader): BalanceWarehouse {
        // Every bit starts set, meaning "absent, use the constructor default"; reading a field
        // clears its bit.
        var mask0 = -1
        // These zeros are only placeholders: while a field's mask bit stays set, the constructor
        // ignores the passed value.
        var sales: Int = 0
        var main: Int = 0
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val selectName = reader.selectName(options)
            when (selectName) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for any of the three keys throws rather than falling
                    // back to a default.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "WarehouseId", reader)
                }
                1 -> {
                    main = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("main", "IsMain", reader)
                    // For example, an object holding only WarehouseId and AllowSales ends with
                    // mask0 = 0xfffffffb, so bit 1 stays set and main gets its default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    sales = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sales", "AllowSales", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        val localConstructor = this.constructorRef ?: BalanceWarehouse::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A missing WarehouseId throws here, since id has no default; the trailing null fills the
        // marker parameter.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "WarehouseId", reader),
            main,
            sales,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: BalanceWarehouse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("WarehouseId")
        stringAdapter.toJson(writer, value.id)
        writer.name("IsMain")
        intAdapter.toJson(writer, value.main)
        writer.name("AllowSales")
        intAdapter.toJson(writer, value.sales)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BalanceWarehouse)"
}
