/*
 * Reads and writes Dashboard as a JSON object with four required string keys. fromJson collects
 * each known key into a local and skips unknown ones. Only after the object closes does it check
 * that each key was seen, throwing on the first missing one in constructor argument order. toJson
 * writes all four back under the same names, so its output parses again with fromJson.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DashboardJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Dashboard>() {
    /**
     * selectName indices follow this order, from 0 for EntityName to 3 for Path, matching the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("EntityName", "DashboardId",
            "Description", "Path")

    /**
     * One String adapter serves all four fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "entityName")

    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("Dashboard").append(')') }

    override fun fromJson(reader: JsonReader): Dashboard {
        var entityName: String? = null
        var dashboardId: String? = null
        var description: String? = null
        var path: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped with their values, so extra fields in the input are
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any field throws immediately; a repeated key keeps the last
                    // value read.
                    entityName = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("entityName", "EntityName", reader)
                }
                1 -> {
                    dashboardId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("dashboardId", "DashboardId", reader)
                }
                2 -> {
                    description = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("description", "Description", reader)
                }
                3 -> {
                    path = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("path", "Path", reader)
                }
            }
        }
        reader.endObject()
        // Missing keys are detected only here, after the whole object is read. For input lacking
        // both Description and Path, the Description error is thrown because arguments are
        // evaluated in order.
        return Dashboard(
                entityName = entityName ?: throw Util.missingProperty("entityName", "EntityName",
                    reader),
                dashboardId = dashboardId ?: throw Util.missingProperty("dashboardId", "DashboardId",
                    reader),
                description = description ?: throw Util.missingProperty("description", "Description",
                    reader),
                path = path ?: throw Util.missingProperty("path", "Path", reader)
        )
    }

    /**
     * Throws on a null Dashboard; wrapping the adapter with nullSafe is needed to write JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Dashboard?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("EntityName")
        stringAdapter.toJson(writer, value.entityName)
        writer.name("DashboardId")
        stringAdapter.toJson(writer, value.dashboardId)
        writer.name("Description")
        stringAdapter.toJson(writer, value.description)
        writer.name("Path")
        stringAdapter.toJson(writer, value.path)
        writer.endObject()
    }
}
