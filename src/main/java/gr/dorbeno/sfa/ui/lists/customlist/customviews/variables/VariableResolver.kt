/*
 * Evaluates a named variable definition against one data row, taking the row from a cursor when
 * one is given.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.variables

import android.database.Cursor
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils

class VariableResolver(private val vars: ArrayList<VariableDefinition>) {
    fun resolve(varName: String, cursor: Cursor?): String? {
        return resolve(varName, CursorUtils.getRow(cursor))
    }

    fun resolve(varName: String, dataRow: CursorRow?): String? {
        // The name match ignores case and takes the first hit; no match gives null without
        // evaluating anything.
        return vars.firstOrNull { it.name.equals(varName, true) }?.evaluator?.evaluate(dataRow)
    }

}
