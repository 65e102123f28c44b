/*
 * Converts between ComPolicyListResponse and a JSON object whose single known key, ItemOffers,
 * holds an array. Reading skips any other keys and hands the array to a list adapter obtained from
 * Moshi. Writing emits just that one key.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Source:
 *
 * ```
 * @JsonClass(generateAdapter = true)
 * data class ComPolicyListResponse(
 * @Json(name = "ItemOffers")
 * val itemOffers: List<ComPolicyResponse>
 * )
 * ```
 */
class ComPolicyListResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<ComPolicyListResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ItemOffers")
    /**
     * Built from a parameterized List<ComPolicyResponse> type, so Moshi supplies a list adapter
     * that delegates each element to the ComPolicyResponse adapter.
     */
    private val listOfComPolicyResponseAdapter: JsonAdapter<List<ComPolicyResponse>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ComPolicyResponse::class.java), emptySet(),
        "itemOffers")

    override fun fromJson(reader: JsonReader): ComPolicyListResponse {
        var itemOffers: List<ComPolicyResponse>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for ItemOffers throws here; an empty array is accepted as an
                    // empty list.
                    itemOffers = listOfComPolicyResponseAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("itemOffers", "ItemOffers", reader)
                }
            }
        }
        reader.endObject()
        // If ItemOffers never appeared, itemOffers is still null and missingProperty throws, so a
        // parsed response always holds a list.
        return ComPolicyListResponse(
            itemOffers = itemOffers ?:
                throw Util.missingProperty("itemOffers", "ItemOffers", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ComPolicyListResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ItemOffers")
        listOfComPolicyResponseAdapter.toJson(writer, value.itemOffers)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ComPolicyListResponse)"
}
