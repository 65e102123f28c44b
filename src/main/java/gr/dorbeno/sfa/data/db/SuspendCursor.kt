/*
 * Declares a closeable cursor over rows whose moves and typed reads suspend, so they are called
 * from coroutines. Each read comes as a pair, one taking a column index and one a column name; opt
 * methods return nullable types, get methods non-null ones, and getAny returns Any?.
 */
package gr.dorbeno.sfa.data.db

import java.io.Closeable
import java.util.UUID

interface SuspendCursor : Closeable {
    val columnNames: List<String>

    val columnCount: Int
    val position: Int
    /**
     * Returns a nullable name, unlike the non-null entries of columnNames.
     */
    fun getColumnName(idx: Int): String?
    val count: Int
    /**
     * moveToFirst and moveToNext return Boolean, so callers check the result before reading values
     * from the current row.
     */
    suspend fun moveToFirst(): Boolean
    suspend fun moveToNext(): Boolean
    suspend fun optAny(columnIndex: Int): Any?
    suspend fun optAny(column: String): Any?
    suspend fun optBlob(columnIndex: Int): ByteArray?
    suspend fun optBlob(column: String): ByteArray?
    suspend fun optDouble(columnIndex: Int): Double?
    suspend fun optDouble(column: String): Double?
    suspend fun optFloat(columnIndex: Int): Float?
    suspend fun optFloat(column: String): Float?
    suspend fun optInt(columnIndex: Int): Int?
    suspend fun optInt(column: String): Int?
    suspend fun optLong(columnIndex: Int): Long?
    suspend fun optLong(column: String): Long?
    suspend fun optShort(columnIndex: Int): Short?
    suspend fun optShort(column: String): Short?
    suspend fun optString(columnIndex: Int): String?
    suspend fun optString(column: String): String?
    suspend fun optUUID(columnIndex: Int): UUID?
    suspend fun optUUID(column: String): UUID?
    suspend fun getBlob(columnIndex: Int): ByteArray
    suspend fun getBlob(column: String): ByteArray
    suspend fun getDouble(columnIndex: Int): Double
    suspend fun getDouble(column: String): Double
    suspend fun getFloat(columnIndex: Int): Float
    suspend fun getFloat(column: String): Float
    suspend fun getInt(columnIndex: Int): Int
    suspend fun getInt(column: String): Int
    suspend fun getLong(columnIndex: Int): Long
    suspend fun getLong(column: String): Long
    suspend fun getShort(columnIndex: Int): Short
    suspend fun getShort(column: String): Short
    suspend fun getString(columnIndex: Int): String
    suspend fun getString(column: String): String
    suspend fun getUUID(columnIndex: Int): UUID
    suspend fun getUUID(column: String): UUID
    suspend fun isNull(columnIndex: Int): Boolean
    suspend fun isNull(column: String): Boolean
    /**
     * Takes only a column name and returns Boolean?, unlike isNull, so callers must handle a null
     * result.
     */
    suspend fun isNullSafe(column: String): Boolean?
    suspend fun getAny(columnIndex: Int): Any?
    suspend fun getAny(column: String): Any?
    val isClosed: Boolean
}
