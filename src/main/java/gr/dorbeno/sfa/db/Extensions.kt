/*
 * Adds SQLiteDatabase helpers that run raw SQL and read the first column of the first row, along
 * with table-column lookups built on an empty query. count builds on the String scalar, and
 * getCommonColumns builds on getColumns. withDB opens the helper's readable database, runs the
 * block on it, then closes both database and helper, so the database must not be used after the
 * block.
 */
package gr.dorbeno.sfa.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import gr.dorbeno.sfa.SFA

/**
 * The where text is placed as written after "where", and a blank string counts the whole table.
 */
fun SQLiteDatabase.count(table: String, where: String = ""): Int {
    if (where.isBlank()) {
        return scalar("select count(*) from $table").toInt()
    } else {
        return scalar("select count(*) from $table where $where").toInt()
    }
}

fun SQLiteDatabase.scalar(sql: String): String= rawQuery(sql, null).use{
    it.moveToFirst()
    return it.getString(0)
}

fun <T : Any> SQLiteDatabase.scalar(sql: String, args: Array<String>? = null, clazz: Class<T>): T? = rawQuery(sql, args).use{ c->
    if (!c.moveToFirst() || c.isNull(0)) return null
    // Picks the cursor getter for the requested class; any other class, such as String, falls
    // through to getString, and the result is cast unchecked to T.
    return when (clazz) {
        Short::class.java -> c.getShort(0)
        Int::class.java, Int::class.javaObjectType -> c.getInt(0)
        Long::class.java -> c.getLong(0)
        Float::class.java -> c.getFloat(0)
        Double::class.java -> c.getDouble(0)
        else -> c.getString(0)
    } as T?
}

fun <T : Any> SQLiteDatabase.scalar(sql: String, clazz: Class<T>): T? {
    return scalar(sql, null, clazz)
}

/**
 * Returns all columns contained in a table.
 */
fun SQLiteDatabase.getColumns(table: String): List<String> {
    try {
        // "where 0 = 1" yields no rows, but the cursor still reports every column name.
        rawQuery("select * from $table where 0 = 1", null).use {
            return it.columnNames.toList()
        }
    } catch (e: SQLiteException) {
        // A missing table gives an empty list instead of an error.
        if (e.message != null && e.message!!.startsWith("no such table")) return listOf<String>()
        throw e
    }
}

fun SQLiteDatabase.getCommonColumns(table1: String, table2: String): List<String> {
    val tab1Columns = getColumns(table1)
    val tab2Columns = getColumns(table2)
    return tab1Columns.intersect(tab2Columns).toList()
}

/**
 * Columns a and b become "a","b", each wrapped in double quotes.
 */
fun SQLiteDatabase.getCommonColumnsAsString(table1: String, table2: String): String =
    getCommonColumns(table1, table2).joinToString("\",\"","\"","\"")

fun withDB(block: SQLiteDatabase.()->Unit){
    val dbHelper = SFA.dbHelper
    val db = dbHelper.readableDatabase
    db.block()
    db.close()
    dbHelper.close()
}
