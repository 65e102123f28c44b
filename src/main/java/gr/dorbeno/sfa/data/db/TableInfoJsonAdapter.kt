/*
 * Converts TableInfo to and from JSON with Moshi, mapping the keys DbTableName, Columns,
 * ForeignKeys and Indexes to the Kotlin properties. The constructor builds one option table and
 * four delegate adapters from the given Moshi. fromJson reads keys in any order into nullable
 * locals and builds the object only after the closing brace. toJson writes all four keys in a
 * fixed order.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TableInfoJsonAdapter(moshi: Moshi) : JsonAdapter<TableInfo>() {
    /**
     * The position of each string is the index selectName returns in fromJson, so reordering these
     * strings means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "DbTableName",
        "Columns",
        "ForeignKeys",
        "Indexes"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "name"
    )
    private val listOfColumnInfoAdapter: JsonAdapter<List<ColumnInfo>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java,
                ColumnInfo::class.java),
            emptySet(), "columns")
    private val listOfForeignKeyInfoAdapter: JsonAdapter<List<ForeignKeyInfo>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java,
                ForeignKeyInfo::class.java),
            emptySet(), "foreignKeys")
    private val listOfIndexInfoAdapter: JsonAdapter<List<IndexInfo>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java,
                IndexInfo::class.java),
            emptySet(), "indexes")

    /**
     * A capacity of 31 equals the length of the resulting text.
     */
    override fun toString(): String = buildString(31) { append("GeneratedJsonAdapter(").append("TableInfo").append(')') }

    override fun fromJson(reader: JsonReader): TableInfo {
      var name: String? = null
      var columns: List<ColumnInfo>? = null
      var foreignKeys: List<ForeignKeyInfo>? = null
      var indexes: List<IndexInfo>? = null
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(this.options)) {
          // A key that appears twice keeps its last value. An explicit JSON null for any of the
          // four keys throws, even for the two keys that may be absent.
          0 -> name = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                  "DbTableName", reader)
          1 -> columns = this.listOfColumnInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("columns",
                  "Columns", reader)
          2 -> foreignKeys = this.listOfForeignKeyInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("foreignKeys",
                  "ForeignKeys", reader)
          3 -> indexes = this.listOfIndexInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("indexes",
                  "Indexes", reader)
          -1 -> {
            // Unknown keys (selectName gives -1) are skipped along with their values, so extra
            // JSON fields are tolerated.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // Only DbTableName and Columns are required. A missing ForeignKeys or Indexes key becomes an
      // empty list, matching the defaults in TableInfo.
      return TableInfo(
          name = name ?: throw Util.missingProperty("name", "DbTableName", reader),
          columns = columns ?: throw Util.missingProperty("columns", "Columns", reader),
          foreignKeys = foreignKeys ?: emptyList(),
          indexes = indexes ?: emptyList()
      )
    }

    override fun toJson(writer: JsonWriter, value: TableInfo?) {
      if (value == null) {
        // Null is rejected here; wrap the adapter with nullSafe() to write null.
        throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      // Every key is written even when its list is empty, so the output always holds all four
      // fields.
      writer.beginObject()
      writer.name("DbTableName")
      this.stringAdapter.toJson(writer, value.name)
        writer.name("Columns")
      this.listOfColumnInfoAdapter.toJson(writer, value.columns)
        writer.name("ForeignKeys")
      this.listOfForeignKeyInfoAdapter.toJson(writer, value.foreignKeys)
        writer.name("Indexes")
      this.listOfIndexInfoAdapter.toJson(writer, value.indexes)
        writer.endObject()
    }
}
