/*
 * Maps the user's settings JSON onto Kotlin properties, with each @Json name giving the JSON key
 * that is read and written. Properties that have default values may be left out of the JSON.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * For example, if ExtraDiscountsEnabled is absent, extraDiscountsEnabled is 0, but an explicit
 * null gives null because the type is nullable.
 */
@JsonClass(generateAdapter = true)
data class UserSetting(
    @Json(name = "UserId")
    val userId: String,
    @Json(name = "SetContactAccountManager")
    val setContactAccountManager:String,
    @Json(name = "AlternativeUserEmail")
    val alternativeEmail: String? = null,
    @Json(name = "FundAccounts")
    val activeFundAccounts:List<FundAccount>,
    @Json(name = "ItemCategoryIds")
    val itemCategories:List<String>?,
    @Json(name = "AllowItemDiscountsModification")
    val userDiscount: Int?,
    @Json(name = "xVanAddItems")
    val exVanAddItems: Int = 0,
    @Json(name = "xVanUserWarehouses")
    val warehouses: List<BalanceWarehouse>? = null,
    @Json(name = "ExtraDiscountsEnabled")
    val extraDiscountsEnabled: Int? = 0,
    @Json(name = "AllowUserPriceChanges")
    val allowUserPriceChanges: Int = 0,
    @Json(name = "AllowUserChangePaymentTerm")
    val allowUserChangePaymentTerm: Int = 0
)
