/*
 * Maps an ItemBalanceEntity to and from a JSON object whose keys are capitalised forms of its
 * property names. fromJson walks the object once. It matches each key against the options table by
 * index and collects values into nullable locals. It builds the entity only after endObject, so
 * missing required keys are reported after the whole object is consumed. toJson writes the six
 * keys in the same order as the options table. The three value adapters are resolved from the
 * Moshi instance once, in the constructor, and reused on every call.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ItemBalanceEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ItemBalanceEntity>() {
  /**
   * selectName returns positions in this list, so the branches in fromJson depend on this order;
   * for example, "Balance" is index 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("CompanyId",
      "CompanySiteId", "WarehouseId", "ItemCompanyId", "Balance", "CheckBalance")

  /**
   * One String adapter serves all four id fields; the last argument only names the property in
   * error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "companyId")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "balance")

  /**
   * The boxed Double type lets a JSON null come back as null, unlike the primitive adapter used
   * for balance.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "checkBalance")

  /**
   * The capacity of 39 is the exact result length: 21 characters for "GeneratedJsonAdapter(", 17
   * for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ItemBalanceEntity").append(')') }

  override fun fromJson(reader: JsonReader): ItemBalanceEntity {
    var companyId: String? = null
    var companySiteId: String? = null
    var warehouseId: String? = null
    var itemCompanyId: String? = null
    // Each local stays null until its key is seen, and a repeated key overwrites the earlier
    // value.
    var balance: Double? = null
    var checkBalance: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for a required field fails here at once, naming both the
            // property and the JSON key, rather than waiting for the missing-property check.
            companyId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("companyId",
                "CompanyId", reader)
        }
        1 -> {
            companySiteId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("companySiteId",
                "CompanySiteId", reader)
        }
        2 -> {
            warehouseId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("warehouseId",
                "WarehouseId", reader)
        }
        3 -> {
            itemCompanyId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("itemCompanyId",
                "ItemCompanyId", reader)
        }
        4 -> {
            balance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("balance", "Balance",
                reader)
        }
        // Optional field: a null value or an absent key leaves checkBalance null without error.
        5 -> checkBalance = nullableDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any required value never seen in the object throws here; checkBalance is passed through as
    // it is.
    return ItemBalanceEntity(
        companyId = companyId ?: throw Util.missingProperty("companyId", "CompanyId", reader),
        companySiteId = companySiteId ?: throw Util.missingProperty("companySiteId",
            "CompanySiteId", reader),
        warehouseId = warehouseId ?: throw Util.missingProperty("warehouseId", "WarehouseId",
            reader),
        itemCompanyId = itemCompanyId ?: throw Util.missingProperty("itemCompanyId",
            "ItemCompanyId", reader),
        balance = balance ?: throw Util.missingProperty("balance", "Balance", reader),
        checkBalance = checkBalance
    )
  }

  override fun toJson(writer: JsonWriter, value: ItemBalanceEntity?) {
    // Null input is rejected; callers that need null support wrap this adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("CompanyId")
    stringAdapter.toJson(writer, value.companyId)
    writer.name("CompanySiteId")
    stringAdapter.toJson(writer, value.companySiteId)
    writer.name("WarehouseId")
    stringAdapter.toJson(writer, value.warehouseId)
    writer.name("ItemCompanyId")
    stringAdapter.toJson(writer, value.itemCompanyId)
    writer.name("Balance")
    doubleAdapter.toJson(writer, value.balance)
    writer.name("CheckBalance")
    nullableDoubleAdapter.toJson(writer, value.checkBalance)
    writer.endObject()
  }
}
