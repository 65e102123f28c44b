/*
 * Helpers for deep-copying clonable lists, map and list lookups that fall back to a default, and a
 * map round-trip through Parcel as a count followed by key/value string pairs, which readHashMap
 * must read back in the same order.
 */
package gr.dorbeno.sfa.utils.collections

import android.os.Parcel
import gr.dorbeno.sfa.utils.interfaces.CanBeCloned
import org.json.JSONException
import org.json.JSONObject

fun <T : CanBeCloned> ArrayList<T>.copy(): ArrayList<T> {
    val list = this.map { i -> i.clone as T }
    return ArrayList<T>().apply { addAll(list) }
}

/**
 * Tries a hashed get first, then a linear scan comparing keys with ==; a key that maps to null
 * falls through to o.
 */
fun <K, V> Map<K, V>.opt(key: K, o: V? = null) = get(key) ?: entries.find { it.key == key }?.value ?: o

/**
 * With ignoreCase true, opt("id") finds a value stored under "ID" after the hash lookup misses.
 */
fun <V> Map<String, V>.opt(key: String, ignoreCase: Boolean = true, o: V? = null) =
        (get(key) ?: entries.find { it.key.equals(key, ignoreCase) }?.value) ?: o

fun <T> List<T>.opt(idx: Int) = if (idx in 0 until size) this[idx] else null
inline fun <reified T> List<T>.toArrayList() = arrayListOf(*this.toTypedArray())
fun List<ByteArray>.join() = this.fold(ByteArray(0)) { a, b -> a.plus(b) }

fun Parcel.writeHashMap(map: Map<String, String>) {
    writeInt(map.size)
    val iterator = map.iterator()
    while (iterator.hasNext()) {
        val entry = iterator.next()
        writeString(entry.key)
        writeString(entry.value)
    }
}

fun Parcel.readHashMap(): HashMap<String, String> {
    val cnt = readInt()
    if (cnt <= 0) return HashMap() //RETURN EMPTY HASHMAP

    val map = HashMap<String, String>()
    for (i in 0 until cnt) {
        val key = readString()
        val value = readString()

        // A null key is skipped, but its value has already been read, so later pairs stay aligned.
        if (key != null) {
            map[key] = value
        }
    }
    return map
}

@Throws(JSONException::class)
fun Map<String, String>.toJson(): JSONObject {
    val jobj = JSONObject()
    this.entries.forEach {
        // Int is tried before Double, so "5" becomes 5, "5.0" becomes 5.0 and "abc" stays a
        // string.
        val value = when {
            it.value?.toIntOrNull() != null -> it.value.toInt()
            it.value?.toDoubleOrNull() != null -> it.value.toDouble()
            else -> it.value
        }
        jobj.put(it.key, value)
    }
    return jobj
}
