/*
 * Keeps a picked quantity from going over the row's "checkedBalance" before it is stored. The
 * check runs only when the balance parses to a non-negative number and the basic quantity for the
 * command's column is non-zero. In that case the picked number is divided by that basic quantity,
 * rounded to the resolved decimals and compared with the balance. If it is larger, a toast shows
 * the balance and nothing changes. Otherwise the base edit handling runs, and then the store
 * receives the picked value as a float.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.widget.Toast
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.commands.EditValueCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import java.math.BigDecimal

/**
 * Edit value command checks if the input is larger than the balance and if it is, shows a message instead of applying the command.
 */
class CheckedEditValueCommand(command: CustomViewCommandDefinition, resolver: VariableResolver, data: CursorRow?) : EditValueCommand(command, resolver, data) {

    companion object {
        const val TAG = "checked_edit_value"
    }

    override fun onNumberPicked(number: Double) {
        // A missing or unparsable balance becomes -1, which skips the whole check, so the value is
        // accepted.
        val available = data?.getString("checkedBalance")?.toFloatOrNull() ?: -1f
        if (available >= 0f) {
            val handler = MeasurementUnitsHandler(SFAMUValuesProvider())
            val basicQuantity = handler.getBasicQuantity(data, mCommand.column)
            if (basicQuantity != BigDecimal.ZERO) {
                // The picked number is converted to basic units, e.g. picking 12 with a basic
                // quantity of 6 gives 2.
                val newBasic = number.div(basicQuantity.toFloat())
                // Decimal places come from the command's decimals binding resolved against this
                // row. They fall back to 3 when it yields nothing or a non-integer.
                val decimalPlaces = DataBindingResolver.resolve(mCommand.decimals, RowColumnBrowser(data))?.toIntOrNull() ?: 3
                val asBig = BigDecimal(newBasic).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)
                // Built from the float's string form, so a balance of 5.5 compares as exactly 5.5
                // rather than a binary double expansion.
                val selected = BigDecimal(available.toString())
                // For example, a balance of 2 against a converted value of 2.5 shows the toast and
                // returns without changing the store.
                if(selected < asBig) {
                    SFA.showToast(Localization.translate("Το υπόλοιπο του είδους είναι: $available"), Toast.LENGTH_SHORT)
                    return
                }
            }
        }
        super.onNumberPicked(number)
        // The store gets the number as picked, not the value divided by the basic quantity.
        mStore.change(mData, mCommand.column, number.toFloat())
    }

}
