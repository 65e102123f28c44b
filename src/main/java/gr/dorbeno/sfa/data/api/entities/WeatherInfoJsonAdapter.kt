/*
 * Converts WeatherInfo objects to and from JSON objects with Moshi. The constructor resolves one
 * delegate adapter per field type, and reading and writing share those adapters. fromJson accepts
 * keys in any order and matches each one by its index in the options table. It stores each value
 * in a local, and only after the object is fully consumed does it build WeatherInfo, throwing if
 * any of the eight keys was absent. toJson writes the same eight keys in a fixed order and refuses
 * a null value.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class WeatherInfoJsonAdapter(moshi: Moshi) : JsonAdapter<WeatherInfo>() {
  /**
   * The position of each name sets the index that fromJson's when branches test: "cod" is 0 and
   * "weather" is 7, so reordering this list means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cod", "dt", "id", "main",
      "name", "timezone", "visibility", "weather")

  /**
   * A single Int adapter serves cod, dt, id, timezone and visibility.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "cod")

  private val mainWeatherAdapter: JsonAdapter<MainWeather> = moshi.adapter(MainWeather::class.java,
      emptySet(), "main")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Types.newParameterizedType builds the List<Weather> type, so Moshi returns a list adapter that
   * reads each element as a Weather.
   */
  private val listOfWeatherAdapter: JsonAdapter<List<Weather>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Weather::class.java), emptySet(),
      "weather")

  /**
   * The capacity of 33 is the exact length of "GeneratedJsonAdapter(WeatherInfo)", which is 21 +
   * 11 + 1.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("WeatherInfo").append(')') }

  override fun fromJson(reader: JsonReader): WeatherInfo {
    // Null here means the key has not been seen yet. If a key appears twice, the later value
    // overwrites the earlier one.
    var cod: Int? = null
    var dt: Int? = null
    var id: Int? = null
    var main: MainWeather? = null
    var name: String? = null
    var timezone: Int? = null
    var visibility: Int? = null
    var weather: List<Weather>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null fails at once through unexpectedNull, so it is reported
            // differently from a key that is absent.
            cod = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cod", "cod", reader)
        }
        1 -> {
            dt = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dt", "dt", reader)
        }
        2 -> {
            id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        3 -> {
            main = mainWeatherAdapter.fromJson(reader) ?: throw Util.unexpectedNull("main", "main",
                reader)
        }
        4 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                reader)
        }
        5 -> {
            timezone = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timezone",
                "timezone", reader)
        }
        6 -> {
            visibility = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visibility",
                "visibility", reader)
        }
        7 -> {
            weather = listOfWeatherAdapter.fromJson(reader) ?: throw Util.unexpectedNull("weather",
                "weather", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown key and its entire value, including any nested object or array, are
          // discarded so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    // The object is closed before the presence checks, so a missing-field error is raised only
    // after the whole object has been read.
    reader.endObject()
    // Arguments are checked in order, so JSON lacking both "dt" and "visibility" reports "dt".
    return WeatherInfo(
        cod = cod ?: throw Util.missingProperty("cod", "cod", reader),
        dt = dt ?: throw Util.missingProperty("dt", "dt", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        main = main ?: throw Util.missingProperty("main", "main", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
        visibility = visibility ?: throw Util.missingProperty("visibility", "visibility", reader),
        weather = weather ?: throw Util.missingProperty("weather", "weather", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value: WeatherInfo?) {
    // To accept null, the adapter must be wrapped with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Key order in the output is always cod through weather, whatever order the input had.
    writer.beginObject()
    writer.name("cod")
    intAdapter.toJson(writer, value.cod)
    writer.name("dt")
    intAdapter.toJson(writer, value.dt)
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("main")
    mainWeatherAdapter.toJson(writer, value.main)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("timezone")
    intAdapter.toJson(writer, value.timezone)
    writer.name("visibility")
    intAdapter.toJson(writer, value.visibility)
    writer.name("weather")
    listOfWeatherAdapter.toJson(writer, value.weather)
    writer.endObject()
  }
}
