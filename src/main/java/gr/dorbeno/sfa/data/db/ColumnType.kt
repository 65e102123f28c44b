/*
 * Lists the four SQLite storage classes a column can have, maps loose source type names onto them,
 * and prints each one as its SQLite keyword.
 */
package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.utils.toLower

enum class ColumnType {
    Text, Int, Real, Blob;

    companion object {

        // Maps a source type name to an SQLite storage class; unknown names fall back to Text
        fun fromString(value: String): ColumnType {
            val t = value.toLower()

            // Branch order decides overlaps: "Byte[]" also contains "byte", but the Text branch is
            // checked first, so it becomes Text; "bigint" becomes Int.
            return when {
                t.contains("string") || t.contains("text") ||
                t.contains("date") || t.contains("datetime") ||
                t.contains("byte[]") -> Text

                t.contains("int") || t.contains("byte") ||
                    t.contains("bool") || t.contains("bit") -> Int

                t.contains("decimal") || t.contains("real") -> Real

                t.contains("blob") -> Blob

                else -> Text
            }
        }
    }

    override fun toString(): String {
        return when (this) {
            Text -> "TEXT"
            Int -> "INTEGER"
            Real -> "REAL"
            Blob -> "BLOB"
        }
    }
}
