package gr.dorbeno.sfa.utils.databindings.columnbrowser

/**
 * A column browser over values added one by one, in the order they were added.
 */
class CustomDataBrowser : ColumnDataBrowser {
    private val values = LinkedHashMap<String, Any?>()

    fun addValue(name: String, value: Any?) {
        values[name] = value
    }

    override fun getData(column: String): String =
        (values[column] ?: values.entries.find { it.key.equals(column, ignoreCase = true) }?.value)?.toString() ?: ""

    override fun containsColumn(column: String): Boolean =
        values.keys.any { it.equals(column, ignoreCase = true) }

    override fun getColumnNames(): List<String> = values.keys.toList()
}
