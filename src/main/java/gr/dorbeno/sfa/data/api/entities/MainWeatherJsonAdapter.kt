/*
 * Converts between JSON objects and MainWeather, with all five keys required and non-null.
 * fromJson stores each matched value in a nullable local and skips unknown keys. After the object
 * closes, it checks that every field is present and calls the constructor. toJson writes the same
 * five keys in a fixed order. One Int adapter and one Double adapter are fetched from Moshi at
 * construction and serve every field in both directions.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 *   @JsonClass(generateAdapter = true)
 *   data class MainWeather(
 *     val humidity: Int,
 *     val pressure: Int,
 *     val temp: Double,
 *     val temp_max: Double,
 *     val temp_min: Double
 *   )
 * ```
 */
internal class MainWeatherJsonAdapter(moshi: Moshi) : JsonAdapter<MainWeather>() {
  /**
   * Indices 0 to 4 returned by selectName follow this order, which the when branches in fromJson
   * rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("humidity", "pressure", "temp",
      "temp_max", "temp_min")

  /**
   * Shared by humidity and pressure.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "humidity")

  /**
   * Shared by temp, temp_max and temp_min.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "temp")

  /**
   * Capacity is 21 + 11 + 1 = 33, the exact length of the resulting text.
   */
  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(")
    append("MainWeather")
    append(')')
  }

  /**
   * Two failure kinds: an explicit null throws unexpectedNull during the loop, and a key never
   * seen throws missingProperty after it; a duplicate key keeps its last value.
   */
  override fun fromJson(reader: JsonReader): MainWeather {
    var humidity: Int? = null
    var pressure: Int? = null
    var temp: Double? = null
    // The camelCase locals are passed to the snake_case constructor parameters temp_max and
    // temp_min.
    var tempMax: Double? = null
    var tempMin: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> humidity = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("humidity", "humidity", reader)
        1 -> pressure = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("pressure", "pressure", reader)
        2 -> temp = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("temp", "temp", reader)
        3 -> tempMax = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("temp_max", "temp_max", reader)
        4 -> tempMin = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("temp_min", "temp_min", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes the whole value, including any nested object or array, so the loop resumes at
          // the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"humidity":80,"pressure":1012,"temp":21.5,"temp_max":23.0} passes the loop,
    // but tempMin is still null here, so missingProperty is thrown for temp_min.
    return MainWeather(
        humidity = humidity ?:
            throw Util.missingProperty("humidity", "humidity", reader),
        pressure = pressure ?:
            throw Util.missingProperty("pressure", "pressure", reader),
        temp = temp ?: throw Util.missingProperty("temp", "temp", reader),
        temp_max = tempMax ?:
            throw Util.missingProperty("temp_max", "temp_max", reader),
        temp_min = tempMin ?:
            throw Util.missingProperty("temp_min", "temp_min", reader)
    )
  }

  /**
   * Throws on null rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: MainWeather?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("humidity")
    intAdapter.toJson(writer, value.humidity)
    writer.name("pressure")
    intAdapter.toJson(writer, value.pressure)
    writer.name("temp")
    doubleAdapter.toJson(writer, value.temp)
    writer.name("temp_max")
    doubleAdapter.toJson(writer, value.temp_max)
    writer.name("temp_min")
    doubleAdapter.toJson(writer, value.temp_min)
    writer.endObject()
  }
}
