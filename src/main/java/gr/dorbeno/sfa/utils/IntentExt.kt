/*
 * Stores a value in an Intent's extras through the putExtra overload that matches its runtime
 * type. For unsupported types it stores nothing and returns false.
 */
package gr.dorbeno.sfa.utils

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun Intent.put(key: String, value: Any): Boolean {
    // Order matters: String is matched before CharSequence, and Parcelable before Serializable.
    when (value) {
        is Boolean -> putExtra(key, value)
        is Byte -> putExtra(key, value)
        is Char -> putExtra(key, value)
        is Short -> putExtra(key, value)
        is Int -> putExtra(key, value)
        is Long -> putExtra(key, value)
        is Float -> putExtra(key, value)
        is Double -> putExtra(key, value)
        is String -> putExtra(key, value)
        is CharSequence -> putExtra(key, value)
        is Parcelable -> putExtra(key, value)
        is Serializable -> putExtra(key, value)
        is Bundle -> putExtra(key, value)
        else -> return false
    }
    return true
}
