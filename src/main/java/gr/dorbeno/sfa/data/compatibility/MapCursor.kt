/*
 * Presents a list of string-keyed maps as an Android Cursor, so that map data can be used wherever
 * a Cursor is expected. The constructor copies every map into rows and requires all of them to
 * share the first map's key order. The column schema is read from the first row, so column i is
 * the first row's i-th key. All navigation goes through move, which keeps position between -1 and
 * count. The value getters turn an index into a name with getColumnName and then read
 * rows[position], so a move onto a real row must come first.
 */
package gr.dorbeno.sfa.data.compatibility

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle

import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator

class MapCursor(data: List<Map<String, Any>>) : Cursor {
    private val rows = mutableListOf<Map<String, Any>>()
    /**
     * Starts before the first row; move keeps it between -1 (before first) and count (after last).
     */
    private var position = -1

    init {
        // Key lists are compared in order, so maps {a, b} and {b, a} fail the check with an
        // IllegalStateException. Empty data gives no keys and no rows.
        val firstKeys = data.firstOrNull()?.keys?.toList() ?: listOf()
        data.forEach {
            check(it.keys.toList() == firstKeys)
            // toMap stores a shallow copy, so later changes to the caller's maps don't alter the
            // rows.
            rows += it.toMap()
        }
    }

    /**
     * Lazy, so Localization is only reached when an error message is built.
     */
    private val translator: Translator by lazy { Localization }

    /**
     * Supplies the column schema for every column lookup; it is null once rows are empty.
     */
    private val firstLine: Map<String, Any>?
        get() = rows.firstOrNull()

    override fun getCount(): Int {
        return rows.count()
    }

    override fun getPosition(): Int {
        return position
    }

    /**
     * With count 3 and position 1, move(5) targets 6, sets position 3 (after last) and returns
     * false. move(-4) targets -3 and sets position -1.
     */
    override fun move(offset: Int): Boolean {
        val target = position + offset
        return when {
            target < 0 -> {
                position = -1
                false
            }
            target >= count -> {
                position = count
                false
            }
            else -> {
                position = target
                true
            }
        }
    }

    /**
     * Turns an absolute position into an offset so that move does the clamping; for example, going
     * from 2 to 0 calls move(-2).
     */
    override fun moveToPosition(position: Int): Boolean {
        return move(position - this.position)
    }

    override fun moveToFirst(): Boolean {
        return moveToPosition(0)
    }

    /**
     * On an empty cursor this targets -1, which leaves position at -1 and returns false.
     */
    override fun moveToLast(): Boolean {
        return moveToPosition(count - 1)
    }

    override fun moveToNext(): Boolean {
        return move(1)
    }

    override fun moveToPrevious(): Boolean {
        return move(-1)
    }

    override fun isFirst(): Boolean {
        return position == 0
    }

    override fun isLast(): Boolean {
        // The position >= 0 test stops an empty cursor (count - 1 = -1) at position -1 from
        // counting as last.
        return position == count - 1 && position >= 0
    }

    override fun isBeforeFirst(): Boolean {
        return position == -1
    }

    override fun isAfterLast(): Boolean {
        return position == count
    }

    override fun getColumnIndex(columnName: String?): Int {
        if (columnName == null) {
            return -1
        }

        // The match ignores case, so "NAME" finds key "name". If two keys differ only by case, the
        // earlier one in key order wins.
        firstLine?.entries?.let {
            it.forEachIndexed { index, (key) ->
                if (columnName.equals(key, true)) {
                    return index
                }
            }
        }

        return -1
    }

    override fun getColumnIndexOrThrow(columnName: String?): Int {
        if (columnName == null) {
            throw Throwable(translator.translate("\u039c\u03b7 \u03ad\u03b3\u03ba\u03c5\u03c1\u03bf \u03cc\u03bd\u03bf\u03bc\u03b1 \u03c3\u03c4\u03ae\u03bb\u03b7\u03c2 %s", columnName.toString()))
        }

        // Uses the same case-insensitive search as getColumnIndex. With no rows the let is skipped
        // and the elvis branch throws.
        firstLine?.entries?.let {
            it.forEachIndexed { index, (key) ->
                if (columnName.equals(key, true)) {
                    return index
                }
            }
        } ?: throw Throwable(translator.translate("\u0394\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5 \u03c3\u03c4\u03ae\u03bb\u03b7 \u03bc\u03b5 \u03cc\u03bd\u03bf\u03bc\u03b1 %s", columnName))

        return -1
    }

    override fun getColumnName(columnIndex: Int): String {
        // elementAtOrNull yields null for a negative or too-large index, so the code falls through
        // to the throw.
        firstLine?.entries?.elementAtOrNull(columnIndex)?.let {
            return it.key
        }

        throw Throwable(translator.translate("\u0394\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5 \u03c3\u03c4\u03ae\u03bb\u03b7 \u03bc\u03b5 \u03b4\u03b5\u03af\u03ba\u03c4\u03b7 %s", columnIndex.toString()))
    }

    override fun getColumnNames(): Array<String> {
        firstLine?.let {
            return it.keys.toTypedArray()
        } ?: throw Throwable(translator.translate("\u03a4\u03bf \u03c3\u03cd\u03bd\u03bf\u03bb\u03bf \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd \u03b4\u03b5\u03bd \u03ad\u03c7\u03b5\u03b9 \u03b3\u03c1\u03b1\u03bc\u03bc\u03ad\u03c2"))
    }

    override fun getColumnCount(): Int {
        // Returns 0 when there are no rows, for example after close.
        return firstLine?.keys?.count() ?: 0
    }

    override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer?) {
        TODO("Not yet implemented")
    }

    override fun getType(columnIndex: Int): Int {
        // getColumnName checks the index. rows[position] throws IndexOutOfBoundsException while
        // position is -1 or count.
        val columnName = getColumnName(columnIndex)
        val value = rows[position][columnName]

        // Only Int, Long, Short, Double, Float, String and ByteArray are mapped. Any other type
        // throws.
        return when (value) {
            null -> Cursor.FIELD_TYPE_NULL
            is Int, is Long, is Short -> Cursor.FIELD_TYPE_INTEGER
            is Double, is Float -> Cursor.FIELD_TYPE_FLOAT
            is String -> Cursor.FIELD_TYPE_STRING
            is ByteArray -> Cursor.FIELD_TYPE_BLOB
            else -> {
                throw Throwable(translator.translate("\u039c\u03b7 \u03ad\u03b3\u03ba\u03c5\u03c1\u03bf\u03c2 \u03c4\u03cd\u03c0\u03bf\u03c2 \u03c4\u03b9\u03bc\u03ae\u03c2 %s", value.toString()))
            }
        }
    }

    override fun isNull(columnIndex: Int): Boolean {
        val columnName = getColumnName(columnIndex)
        return rows[position][columnName] == null
    }

    /**
     * The safe cast gives no numeric conversion, so a value stored as Int can't be read with
     * getLong. A null value or a value of another type both end in the throw.
     */
    private inline fun <reified T> getAny(columnIndex: Int): T {
        val columnName = getColumnName(columnIndex)
        val value = rows[position][columnName]

        return value as? T ?: throw Throwable(
            translator.translate(
                "\u039c\u03b7 \u03ad\u03b3\u03ba\u03c5\u03c1\u03b7 \u03c4\u03b9\u03bc\u03ae, \u03b4\u03b5\u03bd \u03ae\u03c4\u03b1\u03bd \u03b4\u03c5\u03bd\u03b1\u03c4\u03ae \u03b7 \u03bc\u03b5\u03c4\u03b1\u03c4\u03c1\u03bf\u03c0\u03ae \u03c4\u03b7\u03c2 \u03c4\u03b9\u03bc\u03ae\u03c2 \u03c3\u03b5 %s",
                T::class.java.toString()
            )
        )
    }

    /**
     * Returns null for a null value or a type mismatch instead of throwing. getFloat and getDouble
     * use this to try the other floating type first.
     */
    private inline fun <reified T> getAnyNullable(columnIndex: Int): T? {
        val columnName = getColumnName(columnIndex)
        val value = rows[position][columnName]

        return value as? T
    }

    @Deprecated("Deprecated in cursor", ReplaceWith("TODO(\"Not yet implemented\")"))
    override fun deactivate() {
        TODO("Not yet implemented")
    }

    @Deprecated("Deprecated in cursor")
    override fun requery(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isClosed(): Boolean {
        return firstLine == null
    }

    override fun registerContentObserver(observer: ContentObserver?) {
        TODO("Not yet implemented")
    }

    override fun unregisterContentObserver(observer: ContentObserver?) {
        TODO("Not yet implemented")
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        TODO("Not yet implemented")
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        TODO("Not yet implemented")
    }

    override fun setNotificationUri(cr: ContentResolver?, uri: Uri?) {
        TODO("Not yet implemented")
    }

    override fun getNotificationUri(): Uri {
        TODO("Not yet implemented")
    }

    override fun getWantsAllOnMoveCalls(): Boolean {
        TODO("Not yet implemented")
    }

    override fun setExtras(extras: Bundle?) {
        TODO("Not yet implemented")
    }

    override fun getExtras(): Bundle {
        TODO("Not yet implemented")
    }

    override fun respond(extras: Bundle?): Bundle {
        TODO("Not yet implemented")
    }

    /**
     * Clearing rows makes firstLine null, so isClosed becomes true, getCount returns 0 and column
     * lookups throw or return -1. position is left unchanged.
     */
    override fun close() {
        rows.clear()
    }

    override fun getBlob(columnIndex: Int): ByteArray {
        return getAny<ByteArray>(columnIndex)
    }

    override fun getString(columnIndex: Int): String {
        return getAny<String>(columnIndex)
    }

    override fun getShort(columnIndex: Int): Short {
        return getAny<Short>(columnIndex)
    }

    override fun getInt(columnIndex: Int): Int {
        return getAny<Int>(columnIndex)
    }

    override fun getLong(columnIndex: Int): Long {
        return getAny<Long>(columnIndex)
    }

    /**
     * A stored Double 2.5 comes back as 2.5f. A stored Float is returned by getAny, and any other
     * type throws.
     */
    override fun getFloat(columnIndex: Int): Float {
        val maybeDouble = getAnyNullable<Double>(columnIndex)

        if (maybeDouble != null) {
            return maybeDouble.toFloat()
        }

        return getAny<Float>(columnIndex)
    }

    override fun getDouble(columnIndex: Int): Double {
        val maybeFloat = getAnyNullable<Float>(columnIndex)

        if (maybeFloat != null) {
            return maybeFloat.toDouble()
        }

        return getAny<Double>(columnIndex)
    }
}
