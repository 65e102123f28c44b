/*
 * Holds one shared Moshi instance and caches a JsonAdapter for each class. The inline helpers use
 * the cached adapter, made lenient on request, to convert between JSON strings and objects.
 */
package gr.dorbeno.sfa.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import gr.dorbeno.sfa.data.db.ColumnTypeJsonAdapter
import gr.dorbeno.sfa.data.db.DateJsonAdapter
import gr.dorbeno.sfa.data.db.UUIDJsonAdapter

object moshi {

  /**
   * A plain map with no locking, filled lazily by adapter().
   */
  private val adapters = mutableMapOf<Class<*>, JsonAdapter<*>>()

  val moshi: Moshi by lazy {
    // Custom adapters are added before KotlinJsonAdapterFactory, so Moshi consults them first for
    // their types.
    Moshi.Builder()
      .add(ColumnTypeJsonAdapter())
      .add(UUIDJsonAdapter())
      .add(DateJsonAdapter())
      .add(KotlinJsonAdapterFactory())
      .build()
  }

  fun <T> adapter(clazz: Class<T>): JsonAdapter<T> {
    if (!adapters.containsKey(clazz)) {
      adapters.put(clazz, moshi.adapter(clazz))
    }
    // Unchecked cast; it holds because each entry is stored under the same class its adapter was
    // built for.
    return adapters[clazz] as JsonAdapter<T>
  }

  inline fun <reified T> fromJson(json: String, lenient: Boolean = false): T? =
    with(adapter(T::class.java)) {
      if (lenient) {
        lenient()
      } else {
        this
      }
    }.fromJson(json)

  /**
   * Returns null both for null input and for any Throwable thrown while parsing.
   */
  inline fun <reified T> fromJsonOrNull(json: String?, lenient: Boolean = false): T? =
    if (json != null) {
      try {
        with(adapter(T::class.java)) {
          if (lenient) {
            lenient()
          } else {
            this
          }
        }.fromJson(json)
      } catch (e: Throwable) {
        null
      }
    } else {
      null
    }

  inline fun <reified T> toJson(obj: T, lenient: Boolean = false): String =
    with(adapter(T::class.java)) {
      if (lenient) {
        lenient()
      } else {
        this
      }
    }.toJson(obj)
}
