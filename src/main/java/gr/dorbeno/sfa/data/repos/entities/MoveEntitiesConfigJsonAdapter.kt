/*
 * Reads and writes MoveEntitiesConfig as a JSON object with the keys start_queries and
 * move_entities, passing each list to an adapter built from the given Moshi instance. fromJson
 * walks the object's keys and matches each one by index against a prebuilt options table. It skips
 * unknown keys and builds the result only after the closing brace. toJson always writes both keys
 * in the same order.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class MoveEntitiesConfigJsonAdapter(moshi: Moshi) : JsonAdapter<MoveEntitiesConfig>() {
  /**
   * The index order must match the when branches in fromJson: 0 is start_queries and 1 is
   * move_entities.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("start_queries", "move_entities")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "queries")

  private val listOfMoveEntityConfigAdapter: JsonAdapter<List<MoveEntityConfig>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MoveEntityConfig::class.java),
      emptySet(), "entities")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("MoveEntitiesConfig").append(')') }

  public override fun fromJson(reader: JsonReader): MoveEntitiesConfig {
    var queries: List<String>? = null
    var entities: List<MoveEntityConfig>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // An explicit JSON null for either key throws at once. A key that is absent throws after the
      // loop, as a missing property.
      when (reader.selectName(options)) {
        0 -> queries = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("queries",
            "start_queries", reader)
        1 -> entities = listOfMoveEntityConfigAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("entities", "move_entities", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If a key appears twice, the last value read wins.
    return MoveEntitiesConfig(
        queries = queries ?: throw Util.missingProperty("queries", "start_queries", reader),
        entities = entities ?: throw Util.missingProperty("entities", "move_entities", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: MoveEntitiesConfig?) {
    // A null value is rejected rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start_queries")
    listOfStringAdapter.toJson(writer, value.queries)
    writer.name("move_entities")
    listOfMoveEntityConfigAdapter.toJson(writer, value.entities)
    writer.endObject()
  }
}
