/*
 * Holds one dashboard entry whose four JSON keys, named by the Json annotations, are all required
 * strings; DashboardJsonAdapter reads and writes it.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Dashboard(
        @field:Json(name = "EntityName") val entityName: String,
        @field:Json(name = "DashboardId") val dashboardId: String,
        @field:Json(name = "Description") val description: String,
        @field:Json(name = "Path") val path: String
)
