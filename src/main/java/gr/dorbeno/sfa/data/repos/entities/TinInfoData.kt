package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass

/**
 * Entity holding tin information data
 */
@JsonClass(generateAdapter = true)
data class TinInfoData(
    val active: Boolean,
    val distinctiveTitle: String?,
    val fax: String?,
    val name: String?,
    val phone: String?,
    val postalCode: String?,
    val profession: String?,
    var professionId: String?,
    val region: String?,
    val street: String?,
    val streetNumber: String?,
    val taxOfficeCode: String?,
    var taxOfficeId: String?,
    val tin: String?,
    val endDate: String?,
    val outOfDate:Boolean,
)
