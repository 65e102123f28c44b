package gr.dorbeno.sfa.db.schema.data

import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition
import gr.dorbeno.sfa.utils.valueselectors.selectors.check.CheckValueSelector

class SchemaTable(
    @JvmField val name: String, private val selectParts: List<SelectPart>, val columns: ArrayList<SchemaColumn> = ArrayList()
) {
    data class SelectPart(
        val condition: ValueSelectorDefinition?,
        val query: String
    )

    /** The table name, for Java callers that ask for it through a getter. */
    fun getName(): String = name

    fun getKeyColumn() : String {
        return columns.firstOrNull { it.primaryKey }?.name ?: ""
    }

    /** The select text, for callers that read it as a property. */
    val selectQuery: String
        @JvmName("selectQueryText") get() = getSelectQuery()

    fun getSelectQuery(): String {
        return StringBuilder().apply {
            selectParts.forEach {
                if(it.condition == null || CheckValueSelector(it.condition).evaluate(null)) {
                    append(it.query)
                    appendLine()
                }
            }
        }.toString()
    }

    fun getColumn(name: String?): SchemaColumn? {
        if(name == null) return null
        return columns.firstOrNull { name.equals(it.name, true) }
    }
}
