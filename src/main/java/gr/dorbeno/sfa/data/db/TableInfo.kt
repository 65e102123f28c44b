/*
 * Describes one database table as read from JSON: its name, a required column list, and foreign
 * keys and indexes that default to empty lists.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TableInfo(
    @Json(name = "DbTableName")
    val name: String,

    @Json(name = "Columns")
    val columns: List<ColumnInfo>,

    @Json(name = "ForeignKeys")
    val foreignKeys: List<ForeignKeyInfo> = emptyList(),

    @Json(name = "Indexes")
    val indexes: List<IndexInfo> = emptyList()
)
