/*
 * Holds one foreign-key description of four required strings, mapped from the capitalised JSON
 * keys Name, Field, Reference and ReferenceField.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ForeignKeyInfo(
        @Json(name = "Name")
        val name: String,

        @Json(name = "Field")
        val field: String,

        @Json(name = "Reference")
        val reference: String,

        @Json(name = "ReferenceField")
        val referenceField: String
)
