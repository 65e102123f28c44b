/*
 * Lets a row source give column values as strings, its item data and its underlying CursorRow.
 */
package gr.dorbeno.sfa.db.cursor.storeutils

import gr.dorbeno.sfa.db.cursor.CursorRow

interface StoreData {
    fun getColumnValue(column: String) : String?
    fun getStoreItemData(): StoreItemData
    fun getSourceRow(): CursorRow?
}
