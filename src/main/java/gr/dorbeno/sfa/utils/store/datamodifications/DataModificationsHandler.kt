/*
 * Buckets DataModification records by key and applies them to cursor rows. The constructor groups
 * each modification under its key. modify reads the row's key column and writes each matching
 * modification's value into its column. getModification and getKeys read the same map.
 */
package gr.dorbeno.sfa.utils.store.datamodifications

import gr.dorbeno.sfa.db.cursor.CursorRow

class DataModificationsHandler(dataModifications: ArrayList<DataModification>?) {

    private val modsHash = HashMap<String, ArrayList<DataModification>>()

    init {
        if (dataModifications != null) {
            for (modification in dataModifications) {
                val key = modification.key
                // A null key never gets a list, so the add below finds nothing and that
                // modification is dropped.
                if (key != null && !modsHash.containsKey(key)) {
                    modsHash[key] = ArrayList()
                }
                modsHash[key]?.add(modification)
            }
        }
    }

    fun modify(dataRow: CursorRow, keyColumn: String) {
        val dataModList = modsHash[dataRow.getString(keyColumn)]
        if (dataModList != null) {
            for (mod in dataModList) {
                // Modifications are applied in input order, so a later one for the same column
                // overwrites an earlier one.
                dataRow.put(mod.column, mod.value)
            }
        }
    }

    fun getModification(id: String, column: String): DataModification? {
        val modList = modsHash[id] ?: return null

        return modList.firstOrNull { it.column == column }
    }

    fun getKeys(): Set<String> {
        return modsHash.keys
    }
}
