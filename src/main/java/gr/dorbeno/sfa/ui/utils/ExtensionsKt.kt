/*
 * Column-name shortcuts for Cursor reads, plus a lookup of the AppCompatActivity behind a Context.
 */
@file:JvmName("ExtensionsKt")

package gr.dorbeno.sfa.ui.utils

import android.content.Context
import android.content.ContextWrapper
import android.database.Cursor

import androidx.appcompat.app.AppCompatActivity

import java.util.UUID

/**
 * Each column-name overload resolves the index with getColumnIndexOrThrow, so a missing column
 * raises IllegalArgumentException instead of reading index -1.
 */
fun Cursor.getString(column: String): String {
    return this.getString(this.getColumnIndexOrThrow(column))
}

fun Cursor.getUUID(column: String): UUID {
    // A stored value not in UUID text form makes UUID.fromString throw IllegalArgumentException.
    return UUID.fromString(getString(column))
}

fun Cursor.getBlob(column: String): ByteArray {
    return this.getBlob(this.getColumnIndexOrThrow(column))
}

fun Cursor.getInt(column: String): Int {
    return this.getInt(this.getColumnIndexOrThrow(column))
}

fun Cursor.getLong(column: String): Long {
    return this.getLong(this.getColumnIndexOrThrow(column))
}

fun Cursor.getFloat(column: String): Float {
    return this.getFloat(this.getColumnIndexOrThrow(column))
}

fun Cursor.getDouble(column: String): Double {
    return this.getDouble(this.getColumnIndexOrThrow(column))
}

fun Cursor.getShort(column: String): Short {
    return this.getShort(this.getColumnIndexOrThrow(column))
}

fun Cursor.isNull(column: String): Boolean {
    return this.isNull(this.getColumnIndexOrThrow(column))
}

/**
 * Walks down the baseContext chain of wrappers until it reaches an AppCompatActivity, and returns
 * null when the chain ends in a context that is not a wrapper.
 */
fun Context.getActivity(): AppCompatActivity? = when (this) {
    is AppCompatActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}
