/*
 * Holds a schema version number stored under the JSON key version.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json

data class SchemaInfo(@Json(name = "version") val version: Int)
