/*
 * Wraps one category cursor row as a tree list item and derives its parent's outline from its own.
 */
package gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree

import gr.dorbeno.sfa.db.cursor.CursorRow

data class CategoriesTreeElement(val dataRow: CursorRow, val rootLength: Int) : TreeListItem {
    private val categoryId: String = dataRow.getString("CategoryId", "")
    val code: String = dataRow.getString("Code", "")
    val description: String = dataRow.getString("Description") ?: ""
    val outline: String = dataRow.getString("Outline") ?: ""
    override fun getId(): String = categoryId
    override fun getTitle(): String = description
    /**
     * Example: with rootLength 4, outline "00010002" gives parent "0001". An outline exactly
     * rootLength long is a root and gets "".
     */
    val parentOrderNumber: String =
        if (outline.length == rootLength) "" else outline.substring(0, outline.length - 4)
    val marked: Boolean = dataRow.getString("inDocument") == "1"

    init {
        // Writes into the passed row itself.
        dataRow.put("OutlineHack", "@$outline")
    }
}
