/*
 * Reads a key, returning null instead of throwing when the key is null or absent.
 */
package gr.dorbeno.sfa.utils

import org.json.JSONObject

fun JSONObject.getSafe(key: String?): Any? = when {
    key == null || !has(key) -> null
    else -> get(key)
}
