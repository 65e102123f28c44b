package gr.dorbeno.sfa.utils.databindings.columnbrowser

import gr.dorbeno.sfa.db.cursor.CursorRow

/**
 * Browses the columns of one cursor row; column names match without regard to case. No row browses
 * as a row without columns.
 */
class RowColumnBrowser(val cursorRow: CursorRow?) : ColumnDataBrowser {

    /**
     * Browses a row given as its column map.
     */
    constructor(data: Map<String, Any?>) : this(CursorRow().apply { put(HashMap(data)) })

    val rowData: Map<String, Any?>
        get() = cursorRow?.data ?: emptyMap()

    override fun getData(column: String): String =
        cursorRow?.get(column, null, true)?.toString() ?: ""

    override fun containsColumn(column: String): Boolean =
        rowData.keys.any { it.equals(column, ignoreCase = true) }

    override fun getColumnNames(): List<String> = rowData.keys.toList()
}
