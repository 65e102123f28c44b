/*
 * Holds one ticket result read from JSON, each property mapped by its Json annotation to a
 * PascalCase key.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json

/**
 * Only entityName, status and statusName are non-nullable; the other six properties accept null.
 */
data class TicketResult(@Json(name = "JobID") val jobID: Int?,
                        @Json(name = "EntityName") val entityName: String,
                        @Json(name = "EntityID") val entityID: String?,
                        @Json(name = "Status") val status: Int,
                        @Json(name = "Data") val data: String?,
                        @Json(name = "StatusName") val statusName: String,
                        @Json(name = "StatusDate") val statusDate: String?,
                        @Json(name = "CreatedDate") val createdDate: String?,
                        @Json(name = "StatusText") val statusText: String?)
