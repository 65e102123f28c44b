/*
 * Converts CommEntryType objects to and from JSON objects with Moshi. fromJson matches each key
 * against a fixed option table and reads values through four shared adapters. It also records in a
 * bit mask which fields were present, then builds the object through a reflectively found
 * constructor that fills in defaults for fields whose bits stay set. toJson writes every field
 * back under the same twelve keys. The constructor lookup is cached in a volatile field shared
 * across calls, so only the first parse pays for reflection.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CommEntryTypeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CommEntryType>() {
    /**
     * Key order defines the indices selectName returns, and both the when branches and the mask
     * bits depend on them: index 1 is RequiredJustification and clears bit 1, and so on up to
     * index 11. Reordering or inserting a key requires renumbering both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Id",
            "RequiredJustification", "RequiredCancelationJustification",
            "PostEntry", "NumOfCopies", "DrugStoreEntry", "FastEntryDefStatus",
            "DrugstoreCreatedCoetId", "DrugstoreCreatedDnumId",
            "AutomatedPackagingReturns", "PackagingReturnsEntryTypeId",
            "RemainingAmountCollectionEntryTypeId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "id")

    /**
     * Shared by the six non-nullable Int fields, while nullableIntAdapter serves only
     * FastEntryDefStatus, the one Int field where a JSON null is kept.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!,
            emptySet(), "requiredJustification")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
            emptySet(), "fastEntryDefStatus")

    /**
     * Shared by the four optional String fields; a JSON null yields null rather than an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "drugstoreDocTypeId")

    /**
     * Cache for the defaults constructor, filled on the first fromJson call; volatile so other
     * threads see the stored reference. If two threads race on the first parse, each looks it up
     * and stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CommEntryType>? = null

    /**
     * Fixed label for debug output; 35 is only the initial buffer capacity.
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("CommEntryType").append(')') }

    override fun fromJson(reader: JsonReader): CommEntryType {
        var id: String? = null
        // Int fields start at 0 rather than null because they are passed to primitive int
        // parameters through reflection, where null cannot be unboxed. When a field is absent, its
        // mask bit stays set and the constructor uses its own default instead of this 0.
        var requiredJustification: Int? = 0
        var requiredCancellationJustification: Int? = 0
        var postEntry: Int? = 0
        var numOfCopies: Int? = 0
        var drugStore: Int? = 0
        var fastEntryDefStatus: Int? = null
        var drugstoreDocTypeId: String? = null
        var drugstoreDocNumberingId: String? = null
        var automatedPackagingReturns: Int? = 0
        var packagingReturnsEntryTypeId: String? = null
        var remainingAmountCollectionEntryTypeId: String? = null
        // Every bit starts set, meaning use the default, and each branch clears the bit whose
        // position equals its parameter's index. Example: JSON with only Id and PostEntry leaves
        // 0xfffffff7, so only postEntry (bit 3) comes from the input. Id never clears a bit
        // because it is always passed explicitly.
        var mask0 = 0xffffffff.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Id is required: a JSON null fails here, and a missing key fails later when
                    // the constructor arguments are built. A repeated key overwrites the earlier
                    // value, as in every branch.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "Id", reader)
                }
                1 -> {
                    requiredJustification = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("requiredJustification", "RequiredJustification", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    requiredCancellationJustification = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("requiredCancellationJustification",
                            "RequiredCancelationJustification", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    postEntry = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postEntry",
                        "PostEntry", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    numOfCopies = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("numOfCopies",
                        "NumOfCopies", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    drugStore = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drugStore",
                        "DrugStoreEntry", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // Unlike the other Int fields, an explicit null is accepted and still clears
                    // the bit, so the object gets null rather than its default.
                    fastEntryDefStatus = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    drugstoreDocTypeId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    drugstoreDocNumberingId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    automatedPackagingReturns = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("automatedPackagingReturns",
                            "AutomatedPackagingReturns", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    packagingReturnsEntryTypeId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    remainingAmountCollectionEntryTypeId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
            }
        }
        reader.endObject()
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<CommEntryType> = this.constructorRef ?:
            CommEntryType::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaObjectType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Arguments follow the declared parameter order, then the mask and a null for the marker
        // parameter; the lookup above must list exactly these types, with the object Int type in
        // seventh place for the nullable field. The id check runs while arguments are evaluated,
        // so a missing Id throws before any object is created.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "Id", reader),
            requiredJustification,
            requiredCancellationJustification,
            postEntry,
            numOfCopies,
            drugStore,
            fastEntryDefStatus,
            drugstoreDocTypeId,
            drugstoreDocNumberingId,
            automatedPackagingReturns,
            packagingReturnsEntryTypeId,
            remainingAmountCollectionEntryTypeId,
            mask0,
            null
        )
    }

    /**
     * Writes all twelve keys in a fixed order, using the same key spellings that fromJson matches,
     * so the output can be read back by fromJson. A null value throws instead of writing JSON
     * null.
     */
    override fun toJson(writer: JsonWriter, value: CommEntryType?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        stringAdapter.toJson(writer, value.id)
        writer.name("RequiredJustification")
        intAdapter.toJson(writer, value.requiredJustification)
        writer.name("RequiredCancelationJustification")
        intAdapter.toJson(writer, value.requiredCancellationJustification)
        writer.name("PostEntry")
        intAdapter.toJson(writer, value.postEntry)
        writer.name("NumOfCopies")
        intAdapter.toJson(writer, value.numOfCopies)
        writer.name("DrugStoreEntry")
        intAdapter.toJson(writer, value.drugStore)
        writer.name("FastEntryDefStatus")
        // Optional fields go through the nullable adapters, so a null property is passed to the
        // writer instead of failing.
        nullableIntAdapter.toJson(writer, value.fastEntryDefStatus)
        writer.name("DrugstoreCreatedCoetId")
        nullableStringAdapter.toJson(writer, value.drugstoreDocTypeId)
        writer.name("DrugstoreCreatedDnumId")
        nullableStringAdapter.toJson(writer, value.drugstoreDocNumberingId)
        writer.name("AutomatedPackagingReturns")
        intAdapter.toJson(writer, value.automatedPackagingReturns)
        writer.name("PackagingReturnsEntryTypeId")
        nullableStringAdapter.toJson(writer, value.packagingReturnsEntryTypeId)
        writer.name("RemainingAmountCollectionEntryTypeId")
        nullableStringAdapter.toJson(writer, value.remainingAmountCollectionEntryTypeId)
        writer.endObject()
    }
}
