/*
 * Serializable map of LineDiscountDetails keyed by discount type. Reads go straight to the map.
 * put gives a repeated type 30 its own key from 1030 upward so the earlier entry stays, and
 * keepOnly drops every key not listed.
 */
package gr.dorbeno.sfa.utils.store.iteminfo

import java.io.Serializable

class DiscountStore : Serializable {

    private val mHashMap = HashMap<Int, LineDiscountDetails>()
    fun getSize(): Int {
        return mHashMap.size
    }

    /**
     * Returns the map's live values view, so later puts and removes show through it.
     */
    fun getValues(): Collection<LineDiscountDetails> {
        return mHashMap.values
    }

    fun getDiscount(discountType: Int): LineDiscountDetails? {
        return get(discountType)
    }

    fun clear() {
        mHashMap.clear()
    }

    fun keepOnly(discountsToKeep: IntArray) {
        val keysToDelete = mutableListOf<Int>()
        // Keys are collected first and removed after the loop, because removing from a HashMap
        // while iterating its key set throws.
        for (k in mHashMap.keys) {
            if (!discountsToKeep.contains(k)) {
                keysToDelete.add(k)
            }
        }
        for (k in keysToDelete) {
            mHashMap.remove(k)
        }
    }

    fun containsKey(key: Int): Boolean {
        return mHashMap.containsKey(key)
    }

    operator fun get(key: Int): LineDiscountDetails? {
        return mHashMap[key]
    }

    /**
     * Example: with 30 and 1030 already stored, putting type 30 checks 1030 and then stores at
     * 1031. Any other key simply replaces its entry.
     */
    fun put(key: Int, lineDiscountDetails: LineDiscountDetails) {
        var addKey = key;
        // a second type-30 discount goes to the first free key from 1030 on
        if (addKey == 30 && containsKey(30)) {
            addKey = 1030
            while (containsKey(addKey))
                addKey++
        }

        mHashMap[addKey] = lineDiscountDetails
    }


    fun remove(key: Int): LineDiscountDetails? {
        return mHashMap.remove(key)
    }

    fun size(): Int {
        return mHashMap.size
    }

    fun values(): Collection<LineDiscountDetails> {
        return mHashMap.values
    }
}
