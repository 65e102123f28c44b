/*
 * Copies a widget's value into a column of another table, on the row whose key column equals the
 * result of a stored key query. execute runs the key query first and then a parameterized UPDATE;
 * getSqlWithParams builds one statement with the key query as a subquery.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions

import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.utils.log.LogCat

class MirrorFieldQuery(
    private val field: MirrorField,
    private val widgetValue: Any?
) {

    fun execute(
        db: SQLiteDatabase
    ) {
        // A required field with no key throws; otherwise a missing key skips the update.
        val key = findKeyOrThrow(db) ?: return
        val sqlQuery = getSqlQuery()
        val params = arrayOf(widgetValue, key)
        LogCat.log { "MirrorFieldQuery $sqlQuery | params:" + params.joinToString(",") }

        db.execSQL(sqlQuery, params)
    }

    private fun findKeyOrThrow(db: SQLiteDatabase): String? {
        val key = getKey(db)
        if (field.required && key == null) throw IllegalArgumentException("Required value was not retrieved from query: ${field.keyQuery}")

        return key
    }

    private fun getSqlQuery(): String {
        return "UPDATE ${field.table} SET ${field.columnToChange}=? WHERE ${field.keyColumn}=?"
    }

    private fun getKey(
        db: SQLiteDatabase,
    ): String? {
        val result = SingleLineQueryResult().executeQueryWithOpenedDB(db, field.keyQuery)
        return result.stringOrNull
    }

    fun getSqlWithParams(): Pair<String, Array<String?>> {
        val sql = "UPDATE ${field.table} SET ${field.columnToChange}=? WHERE ${field.keyColumn} = (${field.keyQuery}) "
        // Only the widget value is bound, as its toString text or null.
        val params = arrayOfNulls<String>(1).also { it[0] = widgetValue?.toString() }
        return sql to params
    }
}
