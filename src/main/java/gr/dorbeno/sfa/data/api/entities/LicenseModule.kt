/*
 * Describes which modules a license enables, one nullable Int flag per JSON key, each defaulting
 * to 0 when its key is absent.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseModule(
        @Json(name = "xVan") val allowExVan: Int? = 0,
        @Json(name = "Sales") val allowSales: Int? = 0,
        @Json(name = "Merchandising") val allowMerch: Int? = 0,
        @Json(name = "Collections") val allowCollection: Int? = 0,
        @Json(name = "Service") val allowService: Int? = 0
)
