/*
 * Converts UserSetting objects to and from JSON objects with Moshi, pairing each capitalized JSON
 * name in options with one constructor argument. fromJson reads names in any order into local
 * variables, handing each value to one of the per-type adapters built once in the constructor. It
 * then builds the object through Kotlin's default-argument constructor, found by reflection and
 * cached in constructorRef. toJson writes all eleven names in the same order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserSettingJsonAdapter(moshi: Moshi) : JsonAdapter<UserSetting>() {
    /**
     * Order matters: selectName returns a matched name's position here, and the when branches in
     * fromJson rely on those positions, 0 for UserId through 10 for AllowUserChangePaymentTerm.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "UserId", "SetContactAccountManager", "AlternativeUserEmail",
        "FundAccounts", "ItemCategoryIds", "AllowItemDiscountsModification",
        "xVanAddItems", "xVanUserWarehouses", "ExtraDiscountsEnabled",
        "AllowUserPriceChanges", "AllowUserChangePaymentTerm"
    )
    /**
     * The third argument only labels the adapter in error messages. The same instance also reads
     * setContactAccountManager, and a JSON null it returns is turned into an unexpectedNull error
     * in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "alternativeEmail")
    private val listOfFundAccountAdapter: JsonAdapter<List<FundAccount>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, FundAccount::class.java),
        emptySet(),
        "activeFundAccounts"
    )
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "itemCategories"
    )
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "userDiscount")
    /**
     * Primitive int adapter shared by xVanAddItems, AllowUserPriceChanges and
     * AllowUserChangePaymentTerm, each of which rejects JSON null in fromJson.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "exVanAddItems")
    private val nullableListOfBalanceWarehouseAdapter: JsonAdapter<List<BalanceWarehouse>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, BalanceWarehouse::class.java),
        emptySet(),
        "warehouses"
    )

    @Volatile
    private var constructorRef: Constructor<UserSetting>? = null

    /**
     * Required names (UserId, SetContactAccountManager, FundAccounts) fail in two ways. An
     * explicit JSON null throws unexpectedNull while reading, and an absent name throws
     * missingProperty at construction. A name that appears twice keeps its last value.
     */
    override fun fromJson(reader: JsonReader): UserSetting {
        var userId: String? = null
        var setContactAccountManager: String? = null
        var alternativeEmail: String? = null
        var activeFundAccounts: List<FundAccount>? = null
        var itemCategories: List<String>? = null
        var userDiscount: Int? = null
        // The zero start values for the three primitive-int fields keep the reflective call from
        // passing null to a primitive parameter, which would throw. If the name is absent, the
        // mask bit stays set and the constructor uses the class default instead of this zero.
        var exVanAddItems: Int? = 0
        var warehouses: List<BalanceWarehouse>? = null
        var extraDiscountsEnabled: Int? = null
        var allowUserPriceChanges: Int? = 0
        var allowUserChangePaymentTerm: Int? = 0
        // Each cleared bit marks a property that was read instead of left to its default value
        var mask = 0xffffffff.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("userId", "UserId", reader)
                1 -> setContactAccountManager = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("setContactAccountManager", "SetContactAccountManager", reader)
                2 -> {
                    alternativeEmail = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> activeFundAccounts = listOfFundAccountAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("activeFundAccounts", "FundAccounts", reader)
                4 -> itemCategories = nullableListOfStringAdapter.fromJson(reader)
                5 -> userDiscount = nullableIntAdapter.fromJson(reader)
                6 -> {
                    exVanAddItems = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("exVanAddItems", "xVanAddItems", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    warehouses = nullableListOfBalanceWarehouseAdapter.fromJson(reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    extraDiscountsEnabled = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    allowUserPriceChanges = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("allowUserPriceChanges", "AllowUserPriceChanges", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    allowUserChangePaymentTerm = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("allowUserChangePaymentTerm", "AllowUserChangePaymentTerm", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The types must match the declared order: the eleven properties, then the int mask and
        // the DEFAULT_CONSTRUCTOR_MARKER type that Kotlin appends to constructors with default
        // arguments.
        val constructor: Constructor<UserSetting> = constructorRef ?: UserSetting::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            List::class.java,
            List::class.java,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            List::class.java,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // The trailing null fills the marker parameter. The mask tells the constructor which
        // arguments to replace with their defaults.
        val instance = constructor.newInstance(
            userId ?: throw Util.missingProperty("userId", "UserId", reader),
            setContactAccountManager ?: throw Util.missingProperty("setContactAccountManager", "SetContactAccountManager", reader),
            alternativeEmail,
            activeFundAccounts ?: throw Util.missingProperty("activeFundAccounts", "FundAccounts", reader),
            itemCategories,
            userDiscount,
            exVanAddItems,
            warehouses,
            extraDiscountsEnabled,
            allowUserPriceChanges,
            allowUserChangePaymentTerm,
            mask,
            null
        )
        return instance
    }

    /**
     * Requires a non-null value; nullable values need the nullSafe wrapper named in the message.
     * Each property is written with the adapter that reads it.
     */
    override fun toJson(writer: JsonWriter, value: UserSetting?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("UserId")
        stringAdapter.toJson(writer, value.userId)
        writer.name("SetContactAccountManager")
        stringAdapter.toJson(writer, value.setContactAccountManager)
        writer.name("AlternativeUserEmail")
        nullableStringAdapter.toJson(writer, value.alternativeEmail)
        writer.name("FundAccounts")
        listOfFundAccountAdapter.toJson(writer, value.activeFundAccounts)
        writer.name("ItemCategoryIds")
        nullableListOfStringAdapter.toJson(writer, value.itemCategories)
        writer.name("AllowItemDiscountsModification")
        nullableIntAdapter.toJson(writer, value.userDiscount)
        writer.name("xVanAddItems")
        intAdapter.toJson(writer, value.exVanAddItems)
        writer.name("xVanUserWarehouses")
        nullableListOfBalanceWarehouseAdapter.toJson(writer, value.warehouses)
        writer.name("ExtraDiscountsEnabled")
        nullableIntAdapter.toJson(writer, value.extraDiscountsEnabled)
        writer.name("AllowUserPriceChanges")
        intAdapter.toJson(writer, value.allowUserPriceChanges)
        writer.name("AllowUserChangePaymentTerm")
        intAdapter.toJson(writer, value.allowUserChangePaymentTerm)
        writer.endObject()
    }

    override fun toString(): String {
        // 33 is the exact length of GeneratedJsonAdapter(UserSetting).
        val sb = StringBuilder(33)
        sb.append("GeneratedJsonAdapter(").append("UserSetting").append(')')
        return sb.toString()
    }
}
