/*
 * Holds one row as a mutable column-to-value map and reads values back as typed results through
 * the shared conversion helpers. As StoreData it hands out its own values as strings and itself as
 * the source row. copy and mergeWith build new rows, while put, add, clear and remove change this
 * one in place.
 */
package gr.dorbeno.sfa.db.cursor

import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.bigDecimalFromObject
import gr.dorbeno.sfa.utils.doubleFromObject
import gr.dorbeno.sfa.utils.floatFromObject
import gr.dorbeno.sfa.utils.intFromObject
import java.math.BigDecimal
import org.json.JSONObject

open class CursorRow: StoreData {
    var data : HashMap<String, Any?> = HashMap()
        private set
    var position : Int = 0

    @JvmOverloads
    open operator fun get(column: String, defaultValue: Any? = null, ignoreCase: Boolean = false) : Any? {
        // Matching the column and falling back to defaultValue are left to the map's opt helper,
        // which is passed the ignoreCase flag.
        return data.opt(column, ignoreCase, defaultValue)
    }

    fun isNull(column: String) : Boolean {
        return get(column) == null
    }

    open fun getDouble(column: String): Double {
        return get(column).doubleFromObject()
    }

    fun getBigDecimal(column: String, numberOfDecimals: Int): BigDecimal {
        return get(column).bigDecimalFromObject(numberOfDecimals)
    }

    open fun getString(column: String): String? {
        return get(column)?.toString()
    }

    fun getString(column: String, defaultValue: String): String {
        return get(column)?.toString() ?: defaultValue
    }

    @JvmOverloads
    fun getBool(column: String, defaultValue : Boolean = false): Boolean {
        // After trimming, only "true" in any case or "1" gives true, and any other non-blank text
        // gives false; a null or blank value gives defaultValue. For example, " TRUE " is true and
        // "yes" is false.
        val str = getString(column)?.trim() ?: return defaultValue
        if(str.isBlank()) return defaultValue
        return str.trim().equals("true", ignoreCase = true) || str.trim().equals("1", ignoreCase = true)
    }

    open fun getInt(column: String): Int {
        return get(column).intFromObject()
    }

    open fun getFloat(column: String): Float {
        return get(column).floatFromObject() ?: 0f
    }

    /** The row as a JSON object, for callers that read it as a property. */
    val jsonObject: JSONObject
        @JvmName("jsonObjectValue") get() = getJsonObject()

    fun getJsonObject(): JSONObject {
        val json = JSONObject()
        data.forEach {
            // Null values are written as JSONObject.NULL so that their keys stay in the JSON,
            // because org.json's put with a plain null removes the key.
            json.put(it.key, it.value ?: JSONObject.NULL)
        }

        return json
    }

    fun put(data: HashMap<String, Any?>) {
        // The given map becomes this row's storage as-is, so later changes to that map show up in
        // this row.
        this.data = data
    }

    /** Replaces the row's values with a copy of [values]. */
    fun setData(values: Map<String, Any?>) = put(HashMap(values))

    operator fun set(column: String, value: Any?) = put(column, value)

    fun put(column : String, data: Any?) {
        this.data[column.trimStart(*charArrayOf()).trimEnd(*charArrayOf())] = data
    }

    fun remove(column: String) {
        data.remove(column)
    }

    fun mergeWith(row: CursorRow): CursorRow {
        // Values go into a new plain CursorRow, so neither a subclass nor position carries over;
        // on a shared key the other row's value wins.
        val cursorRow = this.copy()
        cursorRow.data.putAll(row.data)

        return cursorRow
    }

    fun clear() {
        data.clear()
    }

    fun add(row: CursorRow) {
        this.data.putAll(row.data)
    }

    fun isEmpty() : Boolean {
        return data.isEmpty()
    }

    open operator fun contains(column: String): Boolean {
        return data.containsKey(column)
    }

    override fun getColumnValue(column: String) : String? {
        return getString(column)
    }

    override fun getSourceRow(): CursorRow {
        return this
    }

    override fun getStoreItemData(): StoreItemData {
        return StoreItemData(this)
    }

    fun copy() : CursorRow {
        val cursorRow = CursorRow()
        cursorRow.data.putAll(this.data)

        return cursorRow
    }

    override fun toString(): String {
        return data.map { "${it.key}: ${it.value} ${(if (it.value != null) "(${it.value!!::class.java})" else "")}" }.sorted().joinToString("\n")
    }
}
