/*
 * Converts SyncUploadConfig to and from a JSON object with the single key groups. It hands the
 * list to an adapter for List<SyncUploadGroupConfig> obtained from the Moshi instance.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncUploadConfigJsonAdapter(moshi: Moshi) : JsonAdapter<SyncUploadConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("groups")

    /**
     * Built from a parameterized List type so that Moshi supplies an adapter for the element type
     * SyncUploadGroupConfig.
     */
    private val listOfSyncUploadGroupConfigAdapter: JsonAdapter<List<SyncUploadGroupConfig>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    SyncUploadGroupConfig::class.java), emptySet(), "groups")

    override fun toString(): String = "GeneratedJsonAdapter(SyncUploadConfig)"

    override fun fromJson(reader: JsonReader): SyncUploadConfig {
        var groups: List<SyncUploadGroupConfig>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Other keys are skipped; an explicit null for groups throws unexpectedNull, and if
            // groups never appears, building the config below throws missingProperty.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    groups = listOfSyncUploadGroupConfigAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("groups", "groups", reader)
                }
            }
        }
        reader.endObject()
        return SyncUploadConfig(
                groups = groups ?: throw Util.missingProperty("groups", "groups", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SyncUploadConfig?) {
        // Writing a null config requires wrapping this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("groups")
        listOfSyncUploadGroupConfigAdapter.toJson(writer, value.groups)
        writer.endObject()
    }
}
