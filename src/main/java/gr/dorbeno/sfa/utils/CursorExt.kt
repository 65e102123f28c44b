/*
 * Lets Cursor columns be read by name: each helper looks up the index with getColumnIndexOrThrow,
 * which throws IllegalArgumentException for an unknown column, then calls the getter that takes an
 * index.
 */
package gr.dorbeno.sfa.utils

import android.database.Cursor
import java.util.UUID

fun Cursor.getString(column: String): String? = getString(getColumnIndexOrThrow(column))
/**
 * A null or malformed column value makes UUID.fromString throw.
 */
fun Cursor.getUUID(column: String): UUID = UUID.fromString(getString(column))
fun Cursor.getBlob(column: String): ByteArray = getBlob(getColumnIndexOrThrow(column))
fun Cursor.getInt(column: String): Int = getInt(getColumnIndexOrThrow(column))
fun Cursor.getLong(column: String): Long = getLong(getColumnIndexOrThrow(column))
fun Cursor.getFloat(column: String): Float = getFloat(getColumnIndexOrThrow(column))
fun Cursor.getDouble(column: String): Double = getDouble(getColumnIndexOrThrow(column))
fun Cursor.getShort(column: String): Short = getShort(getColumnIndexOrThrow(column))
fun Cursor.isNull(column: String): Boolean = isNull(getColumnIndexOrThrow(column))
