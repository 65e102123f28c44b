/*
 * Converts LicenseModule to and from JSON objects keyed xVan, Sales, Merchandising, Collections
 * and Service. Reading parses each value with one shared nullable Int adapter and records in a bit
 * mask which keys appeared, then calls the defaults-aware constructor so missing keys get their
 * declared default. Writing always emits all five keys in that order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LicenseModuleJsonAdapter(
        moshi: Moshi
) : JsonAdapter<LicenseModule>() {
  /**
   * Key order sets the indices selectName returns, which the cases in fromJson depend on; the two
   * must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("xVan", "Sales", "Merchandising", "Collections", "Service")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "allowExVan")

  /**
   * Looked up on the first read and reused; concurrent first reads may each look it up and store
   * it.
   */
  @Volatile
  private var constructorRef: Constructor<LicenseModule>? = null

  override fun toString(): String =
      buildString(35) { append("GeneratedJsonAdapter(").append("LicenseModule").append(')') }

  override fun fromJson(reader: JsonReader): LicenseModule {
    // Starts with all bits set; reading key k clears bit k, and a bit still set tells the
    // constructor to use that parameter's default.
    var i = -1
    var allowExVan: Int? = null
    var allowSales: Int? = null
    var allowMerch: Int? = null
    var allowCollection: Int? = null
    var allowService: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // allowExVan
          allowExVan = nullableIntAdapter.fromJson(reader)
          i = i and 0xFFFFFFFEL.toInt()
        }
        1 -> {
          // allowSales
          allowSales = nullableIntAdapter.fromJson(reader)
          // For {"Sales":1} only bit 1 is cleared, so allowSales becomes 1 and the other four take
          // the default 0; an explicit null still clears its bit and stays null.
          i = i and 0xFFFFFFFDL.toInt()
        }
        2 -> {
          // allowMerch
          allowMerch = nullableIntAdapter.fromJson(reader)
          i = i and 0xFFFFFFFBL.toInt()
        }
        3 -> {
          // allowCollection
          allowCollection = nullableIntAdapter.fromJson(reader)
          i = i and 0xFFFFFFF7L.toInt()
        }
        4 -> {
          // allowService
          allowService = nullableIntAdapter.fromJson(reader)
          i = i and 0xFFFFFFEFL.toInt()
        }
        -1 -> {
          // Unknown name, skip
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<LicenseModule> = this.constructorRef ?: LicenseModule::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        allowExVan,
        allowSales,
        allowMerch,
        allowCollection,
        allowService,
        i,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: LicenseModule?) {
    // Null is rejected; wrap the adapter with nullSafe to write it.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("xVan")
    nullableIntAdapter.toJson(writer, value.allowExVan)
    writer.name("Sales")
    nullableIntAdapter.toJson(writer, value.allowSales)
    writer.name("Merchandising")
    nullableIntAdapter.toJson(writer, value.allowMerch)
    writer.name("Collections")
    nullableIntAdapter.toJson(writer, value.allowCollection)
    writer.name("Service")
    nullableIntAdapter.toJson(writer, value.allowService)
    writer.endObject()
  }
}
