/*
 * Holds four optional values read from PascalCase JSON keys such as FormAlias, with each @Json
 * name mapping a key to its property.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZoomProperties(
    @Json(name = "FieldNameProperty")
    val fieldNameProperty: String?,
    @Json(name = "FieldNameValue")
    val fieldNameValue: String?,
    @Json(name = "FormAlias")
    val formAlias: String?,
    @Json(name = "FormAttribute")
    val formAttribute: Any?
)
