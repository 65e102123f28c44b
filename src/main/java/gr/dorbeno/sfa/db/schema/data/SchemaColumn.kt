/*
 * Describes one schema column and maps its declared type name to an SQLite storage class.
 */
package gr.dorbeno.sfa.db.schema.data

import gr.dorbeno.sfa.utils.toLower

data class SchemaColumn(
    @JvmField val name: String,
    val type: String?,
    val description: String?,
    val primaryKey: Boolean,
    val unique: Boolean,
    @JvmField val allowNull: Boolean,
    @JvmField val defaultValue: String?
    ) {

    /** The column name, for Java callers that ask for it through a getter. */
    fun getName(): String = name

    fun getColumnType(): String {
        // The checks run from top to bottom on the toLower form of type, so "byte[]" gives TEXT
        // before the "byte" test can give INTEGER, and a null or unmatched type gives TEXT.
        return when {
            type == null -> "TEXT"
            type.toLower().contains("string") -> "TEXT"
            type.toLower().contains("date") -> "TEXT"
            type.toLower().contains("byte[]") -> "TEXT"
            type.toLower().contains("int") -> "INTEGER"
            type.toLower().contains("byte") -> "INTEGER"
            type.toLower().contains("bool") -> "INTEGER"
            type.toLower().contains("bit") -> "INTEGER"
            type.toLower().contains("decimal") -> "REAL"
            else -> "TEXT"
        }
    }
}
