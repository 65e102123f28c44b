/*
 * Converts TransformationFlow to and from Moshi JSON. fromJson walks the object once, keeping each
 * recognised value in a local and clearing a bit in mask when RefundDefTrans is present. It then
 * builds the instance through Kotlin's default-arguments constructor, which is looked up once and
 * cached in constructorRef. toJson writes all six keys in a fixed order through the two delegate
 * adapters.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TransformationFlowJsonAdapter(moshi: Moshi): JsonAdapter<TransformationFlow>() {
    /**
     * selectName returns a key's position in this list, so the branches 0 to 5 in fromJson must
     * keep this order.
     */
    private val options = JsonReader.Options.of("CurrentTransFNodeId", "DocTypeId", "NextDocTypeId", "NextTransFNodeId", "TransFlowId", "RefundDefTrans")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "CurrentTransFNodeId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "RefundDefTrans")

    @Volatile
    private var constructorRef: Constructor<TransformationFlow>? = null

    override fun fromJson(reader: JsonReader): TransformationFlow {
        var currentTransFNodeId: String? = null
        var docTypeId: String? = null
        var nextDocTypeId: String? = null
        var nextTransFNodeId: String? = null
        var transFlowId: String? = null
        // Only a placeholder when the key is absent: bit 5 of mask stays set and the constructor
        // applies the declared default of 0 instead.
        var refundDefTrans = 0
        // Bits set here mark parameters that take their default values
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields don't
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails here with unexpectedNull, while a key that never
                    // appears is reported at construction with missingProperty.
                    currentTransFNodeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("CurrentTransFNodeId", "CurrentTransFNodeId", reader)
                }
                1 -> {
                    docTypeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("DocTypeId", "DocTypeId", reader)
                }
                2 -> {
                    nextDocTypeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("NextDocTypeId", "NextDocTypeId", reader)
                }
                3 -> {
                    nextTransFNodeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("NextTransFNodeId", "NextTransFNodeId", reader)
                }
                4 -> {
                    transFlowId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("TransFlowId", "TransFlowId", reader)
                }
                5 -> {
                    refundDefTrans = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("RefundDefTrans", "RefundDefTrans", reader)
                    // 0xffffffdf has every bit set except bit 5 (value 32), the sixth parameter's
                    // slot, so -1 becomes 0xffffffdf and the constructor uses the parsed value.
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()

        // The parameter list is the five Strings, RefundDefTrans, the mask and the marker,
        // matching the constructor Kotlin generates for default arguments.
        val localConstructor = constructorRef ?: TransformationFlow::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }

        return  localConstructor.newInstance(
            currentTransFNodeId ?: throw Util.missingProperty("CurrentTransFNodeId", "CurrentTransFNodeId", reader),
            docTypeId ?: throw Util.missingProperty("DocTypeId", "DocTypeId", reader),
            nextDocTypeId ?: throw Util.missingProperty("NextDocTypeId", "NextDocTypeId", reader),
            nextTransFNodeId ?: throw Util.missingProperty("NextTransFNodeId", "NextTransFNodeId", reader),
            transFlowId ?: throw Util.missingProperty("TransFlowId", "TransFlowId", reader),
            refundDefTrans,
            mask,  /* DefaultConstructorMarker */null
        )
    }

    override fun toJson(writer: JsonWriter, value: TransformationFlow?) {
        // A null value is rejected; nullable values must be written through the nullSafe()
        // wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // RefundDefTrans is written even when it is 0, so the output always carries all six keys.
        writer.beginObject()
        writer.name("CurrentTransFNodeId")
        stringAdapter.toJson(writer, value.CurrentTransFNodeId)

        writer.name("DocTypeId")
        stringAdapter.toJson(writer, value.DocTypeId)

        writer.name("NextDocTypeId")
        stringAdapter.toJson(writer, value.NextDocTypeId)

        writer.name("NextTransFNodeId")
        stringAdapter.toJson(writer, value.NextTransFNodeId)

        writer.name("TransFlowId")
        stringAdapter.toJson(writer, value.TransFlowId)

        writer.name("RefundDefTrans")
        intAdapter.toJson(writer, value.RefundDefTrans)

        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(40)
            .append("GeneratedJsonAdapter(").append("TransformationFlow").append(')')
            .toString()
    }
}
