/*
 * Wraps an Android Cursor so that moving through rows and reading cells happen in suspend
 * functions on a given coroutine dispatcher, while the metadata properties, getColumnName and
 * close touch the cursor directly on the caller's thread. Every typed getter, by column name or
 * index, hands a Cursor method reference to resolveValue, which switches to the dispatcher and
 * calls it there. Name lookups go through getColumnIndexOrThrow first. The opt variants go through
 * resolveValueSafe, which turns a NULL cell or any thrown error into null. Callers position the
 * cursor with moveToFirst or moveToNext before reading, and call close when done.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor
import gr.dorbeno.sfa.utils.toUUIDOrNull
import java.util.UUID
import kotlin.reflect.KFunction2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The cursor and dispatcher are fixed at construction, so every suspend read on this instance runs
 * on the same dispatcher.
 */
class SuspendCursorImpl(private val cursor: Cursor, private val dispatcher: CoroutineDispatcher) :
    SuspendCursor {

    /**
     * These properties are read without a dispatcher switch, so they cost no suspension.
     */
    override val position: Int
        get() = cursor.position
    override val isClosed: Boolean
        get() = cursor.isClosed
    override val columnNames: List<String>
        get() = cursor.columnNames.toList()
    override val columnCount: Int
        get() = cursor.columnCount
    override val count: Int
        get() = cursor.count

    /**
     * This returns false when the cursor has no rows, so callers can use it as the empty check
     * before reading.
     */
    override suspend fun moveToFirst(): Boolean = withContext(dispatcher) {
        cursor.moveToFirst()
    }

    override suspend fun moveToNext(): Boolean = withContext(dispatcher) {
        cursor.moveToNext()
    }

    override suspend fun getString(column: String): String =
        resolveValue(Cursor::getString, column)

    /**
     * Text that is not a valid UUID makes UUID.fromString throw; optUUID is the form that yields
     * null instead.
     */
    override suspend fun getUUID(column: String): UUID =
        resolveValue(Cursor::getString, column).let(UUID::fromString)

    override suspend fun getBlob(column: String): ByteArray =
        resolveValue(Cursor::getBlob, column)

    override suspend fun getInt(column: String): Int = resolveValue(Cursor::getInt, column)

    override suspend fun getLong(column: String): Long = resolveValue(Cursor::getLong, column)

    override suspend fun getFloat(column: String): Float =
        resolveValue(Cursor::getFloat, column)

    override suspend fun getDouble(column: String): Double =
        resolveValue(Cursor::getDouble, column)

    override suspend fun getShort(column: String): Short =
        resolveValue(Cursor::getShort, column)

    /**
     * getData takes the cursor as its first parameter, so its reference fits the same KFunction2
     * shape as the Cursor getters.
     */
    override suspend fun getAny(column: String): Any? = resolveValue(::getData, column)

    override suspend fun isNull(column: String): Boolean = resolveValue(Cursor::isNull, column)

    /**
     * An out-of-range index gives null here rather than an exception.
     */
    override fun getColumnName(idx: Int): String? = cursor.columnNames.getOrNull(idx)

    override suspend fun getString(columnIndex: Int): String =
        resolveValue(Cursor::getString, columnIndex)

    override suspend fun getUUID(columnIndex: Int): UUID =
        resolveValue(Cursor::getString, columnIndex).let(UUID::fromString)

    override suspend fun getBlob(columnIndex: Int): ByteArray =
        resolveValue(Cursor::getBlob, columnIndex)

    override suspend fun getInt(columnIndex: Int): Int = resolveValue(Cursor::getInt, columnIndex)

    override suspend fun getLong(columnIndex: Int): Long = resolveValue(Cursor::getLong, columnIndex)

    override suspend fun getFloat(columnIndex: Int): Float =
        resolveValue(Cursor::getFloat, columnIndex)

    override suspend fun getDouble(columnIndex: Int): Double =
        resolveValue(Cursor::getDouble, columnIndex)

    override suspend fun getShort(columnIndex: Int): Short =
        resolveValue(Cursor::getShort, columnIndex)

    override suspend fun getAny(columnIndex: Int): Any? = resolveValue(::getData, columnIndex)

    override suspend fun isNull(columnIndex: Int): Boolean =
        resolveValue(Cursor::isNull, columnIndex)

    override suspend fun optString(column: String): String? =
        resolveValueSafe(Cursor::getString, column)

    override suspend fun optUUID(column: String): UUID? =
        resolveValueSafe(Cursor::getString, column)?.toUUIDOrNull()

    override suspend fun optBlob(column: String): ByteArray? =
        resolveValueSafe(Cursor::getBlob, column)

    override suspend fun optInt(column: String): Int? =
        resolveValueSafe(Cursor::getInt, column)

    override suspend fun optLong(column: String): Long? =
        resolveValueSafe(Cursor::getLong, column)

    override suspend fun optFloat(column: String): Float? =
        resolveValueSafe(Cursor::getFloat, column)

    override suspend fun optDouble(column: String): Double? =
        resolveValueSafe(Cursor::getDouble, column)

    override suspend fun optShort(column: String): Short? =
        resolveValueSafe(Cursor::getShort, column)

    override suspend fun optAny(column: String): Any? = resolveValueSafe(::getData, column)

    /**
     * This uses resolveValue rather than resolveValueSafe because the latter's own isNull check
     * would turn a NULL cell into null instead of true. Only a thrown error becomes null.
     */
    override suspend fun isNullSafe(column: String): Boolean? =
        try {
            resolveValue(Cursor::isNull, column)
        } catch (e: Throwable) {
            null
        }

    override suspend fun optString(columnIndex: Int): String? =
        resolveValueSafe(Cursor::getString, columnIndex)

    override suspend fun optUUID(columnIndex: Int): UUID? =
        resolveValueSafe(Cursor::getString, columnIndex)?.toUUIDOrNull()

    override suspend fun optBlob(columnIndex: Int): ByteArray? =
        resolveValueSafe(Cursor::getBlob, columnIndex)

    override suspend fun optInt(columnIndex: Int): Int? =
        resolveValueSafe(Cursor::getInt, columnIndex)

    override suspend fun optLong(columnIndex: Int): Long? =
        resolveValueSafe(Cursor::getLong, columnIndex)

    override suspend fun optFloat(columnIndex: Int): Float? =
        resolveValueSafe(Cursor::getFloat, columnIndex)

    override suspend fun optDouble(columnIndex: Int): Double? =
        resolveValueSafe(Cursor::getDouble, columnIndex)

    override suspend fun optShort(columnIndex: Int): Short? =
        resolveValueSafe(Cursor::getShort, columnIndex)

    override suspend fun optAny(columnIndex: Int): Any? = resolveValueSafe(::getData, columnIndex)

    /**
     * getData picks the Kotlin type from the cell's storage type at the current row. For example,
     * 42 comes back as Int 42, while 1700000000000 stays a Long.
     */
    private fun getData(cursor: Cursor, idx: Int): Any? =
        when (cursor.getType(idx)) {
            // Integers come back as Int, or as Long when they lie outside the Int range, such as
            // a millisecond timestamp; floats come back as Double.
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(idx).let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(idx)
            Cursor.FIELD_TYPE_STRING -> cursor.getString(idx)
            // Blob cells fall to the else branch and also yield null, so getAny cannot tell a blob
            // from a NULL. Use getBlob or isNull for those.
            Cursor.FIELD_TYPE_NULL -> null
            else -> null
        }

    /**
     * The column index is resolved before the dispatcher switch, so an unknown name throws
     * IllegalArgumentException from getColumnIndexOrThrow on the caller's thread.
     */
    internal suspend fun <T> resolveValue(
            method: KFunction2<Cursor, Int, T>,
            column: String
    ): T = resolveValue(method, cursor.getColumnIndexOrThrow(column))

    /**
     * withContext returns the method's result unchanged, and any exception from the cursor reaches
     * the caller.
     */
    internal suspend fun <T> resolveValue(
            method: KFunction2<Cursor, Int, T>,
            columnIndex: Int
    ): T = withContext(dispatcher) { method(cursor, columnIndex) }

    // Any failure (unknown column, wrong type, ...) yields null instead of an exception.
    internal suspend fun <T> resolveValueSafe(method: KFunction2<Cursor, Int, T>, column: String): T? =
        try {
            // Name-based opt calls reach the index-based resolveValueSafe, so a NULL cell yields
            // null here just as optInt(columnIndex) does for the same cell.
            resolveValueSafe(method, cursor.getColumnIndexOrThrow(column))
        } catch (e: Throwable) {
            null
        }

    /**
     * Index-based opt getters and the name-based resolveValueSafe both end here.
     */
    internal suspend fun <T> resolveValueSafe(
            method: KFunction2<Cursor, Int, T>,
            columnIndex: Int
    ): T? =
        try {
            // isNull is checked before the getter because Android leaves the result of getInt,
            // getLong and the like on a NULL cell to the implementation. Without this check,
            // optInt could return 0 instead of null.
            withContext(dispatcher) {
                if (cursor.isNull(columnIndex)) null else method(cursor, columnIndex)
            }
        } catch (e: Throwable) {
            null
        }

    /**
     * close runs on the caller's thread. Afterwards the get methods throw, while the opt methods
     * catch that and give null.
     */
    override fun close() {
        cursor.close()
    }
}
