/*
 * Describes one table column as read from JSON keyed Name, DataType, AllowNull, IsUnique,
 * PrimaryKey and DefaultValue; it defaults to nullable, not unique and not a primary key.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ColumnInfo(
    @field:Json(name = "Name") val name: String,

    @field:Json(name = "DataType") val type: ColumnType,

    @field:Json(name = "AllowNull") val nullable: Boolean = true,

    @field:Json(name = "IsUnique") val isUnique: Boolean = false,

    @field:Json(name = "PrimaryKey") val primaryKey: Boolean = false,

    @field:Json(name = "DefaultValue") val defaultValue: String?
)
