/*
 * Extension helpers that run raw SQL on an SQLiteDatabase: they dump rows as text, count rows,
 * read a single scalar value, and list or intersect a table's column names. Table names and where
 * clauses are placed into the SQL text as given. toDbVal renders Kotlin values as SQL literals for
 * building such clauses. withDB opens the readable database from SFA.dbHelper, runs a block on it,
 * then closes both.
 */
package gr.dorbeno.sfa.utils

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.utils.date.toString
import java.math.BigDecimal
import java.util.Date
import java.util.Calendar
import java.util.UUID

/**
 * Each row becomes one string with a "name -> value" line per column, and SQL NULL prints as null;
 * for example, the row id=1, name=NULL gives "id -> 1\nname -> null\n".
 */
fun SQLiteDatabase.get(table: String, where: String = ""): List<String> {
    val rows = mutableListOf<String>()
    val query = if (where.isBlank()) "select * from $table" else "select * from $table where $where"

    val cursor = rawQuery(query, null)

    cursor.use {
        if (cursor.moveToFirst()) {
            do {
                val row = StringBuilder()
                for (col in 0 until cursor.columnCount) {
                    row.append("${cursor.getColumnName(col)} -> ${if (cursor.isNull(col)) null else cursor.getString(col)}")
                    row.appendLine()
                }
                rows.add(row.toString())

            } while (cursor.moveToNext())
        }
    }
    return rows
}

fun SQLiteDatabase.count(table: String, where: String = "") : Int {
    return if (where.isBlank()) {
        scalar("select count(*) from $table").toInt()
    } else {
        scalar("select count(*) from $table where $where").toInt()
    }
}

/**
 * Returns the first column of the first row as text, and count converts this to Int for count(*).
 */
fun SQLiteDatabase.scalar(sql: String): String {
    return rawQuery(sql, null).use {
        it.moveToFirst()
        it.getString(0)
    }
}

fun <T> SQLiteDatabase.scalar(sql: String, clazz: Class<T>) : T? = scalar(sql, null, clazz)

fun <T> SQLiteDatabase.scalar(sql: String, args: Array<String>? = null, clazz: Class<T>): T? {
    return rawQuery(sql, args).use {
        // A query with no rows, or a NULL first column, yields null. Any class not listed,
        // including boxed Short, Long, Float or Double, is read with getString.
        if (!it.moveToFirst() || it.isNull(0)) {
            return null
        }
        when(clazz) {
            Short::class.javaPrimitiveType -> it.getShort(0)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> it.getInt(0)
            Long::class.javaPrimitiveType -> it.getLong(0)
            Float::class.javaPrimitiveType -> it.getFloat(0)
            Double::class.javaPrimitiveType -> it.getDouble(0)
            else -> it.getString(0)
        } as T
    }
}

fun SQLiteDatabase.getColumns(table: String): List<String> {
    try {
        // The condition 0 = 1 matches no rows, so only the cursor's column names are used.
        rawQuery("select * from $table where 0 = 1", null).use {
            return it.columnNames.toList()
        }
    } catch (e: SQLiteException) {
       // A missing table gives an empty list, while any other SQLite error is rethrown.
       if (e.message?.startsWith("no such table") == true) {
           return emptyList()
       } else {
           throw e
       }
    }
}

fun SQLiteDatabase.getCommonColumns(table1: String, table2: String): List<String> {
    val columns1 = this.getColumns(table1)
    val columns2 = this.getColumns(table2)
    return columns1.intersect(columns2).toList()
}

fun SQLiteDatabase.getCommonColumnsAsString(table1: String, table2: String): String {
    val columns1 = this.getColumns(table1)
    val columns2 = this.getColumns(table2)
    // Each name is wrapped in double quotes, so columns a and b give "a","b".
    return columns1.intersect(columns2).joinToString("\",\"","\"","\"")
}

fun withDB(block: (SQLiteDatabase) -> Unit) {
    val helper = SFA.dbHelper
    val db = helper.readableDatabase
    block(db)
    db.close()
    helper.close()
}

fun Any?.toDbVal(): String {
    return when {
        this == null -> "null"
        this is Float -> this.toString()
        this is Int -> this.toString()
        this is Double -> this.toString()
        this is BigDecimal -> this.toString()
        // Dates and Calendars are quoted in yyyy-MM-dd'T'HH:mm:ss form, and a Calendar uses its
        // time.
        this is Date -> "'${this.toString("yyyy-MM-dd'T'HH:mm:ss")}'"
        this is Calendar -> "'${this.time.toString("yyyy-MM-dd'T'HH:mm:ss")}'"
        // UUIDs are quoted as they are. Any other value, such as a Long or Boolean, is quoted with
        // its single quotes doubled, so O'Neil becomes 'O''Neil'.
        this is UUID -> "'$this'"
        else -> "'${this.toString().replace("'","''")}'"
    }
}

/**
 * Same as value.toDbVal(), for callers that pass the value as an argument.
 */
@JvmName("toDbValOf")
fun toDbVal(value: Any?): String = value.toDbVal()
