/*
 * Moshi-mapped post response error; every field has a default (null, empty strings, kind 1), so it
 * can be built without arguments.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json

data class PostResponseErrror(
        @Json(name = "MessageFullCode")
        val fullCode: String? = null,
        @Json(name = "MessageQualifier")
        val qualifier: String = "",
        @Json(name = "MessageDescription")
        val description: String = "",
        @Json(name = "Kind")
        val kind: Int = 1

)
