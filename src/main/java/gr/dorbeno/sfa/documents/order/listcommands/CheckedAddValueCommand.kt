/*
 * Steps a numeric column of a list row by the command's step, clamps the result to optional
 * bounds, checks it against the row's balance and writes it to the store. The enabled flag, the
 * bounds and their inclusiveness are read once at construction, each taking an "@" prefix as a
 * variable resolved against the row. execute either stores the value, optionally sets the store
 * quantity, and asks for a refresh, or stops with an error report or a balance toast.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.widget.Toast
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.isTrue
import java.math.BigDecimal
import java.math.RoundingMode

class CheckedAddValueCommand : ListItemCommand {

    companion object {
        const val TAG = "checked_add_value"
    }

    private val enabled: Boolean
    private var min: BigDecimal? = null
    private var minIncl: Boolean = false
    private var max: BigDecimal? = null
    private var maxIncl: Boolean = false

    constructor(command: CustomViewCommandDefinition, resolver: VariableResolver, data: CursorRow) : super(command) {
        // A missing or blank definition enables the command; a value resolved through "@" is used
        // as it comes, without that default.
        enabled = (if (command.enabled?.startsWith("@") == true) resolver.resolve(command.enabled.substring(1), data) else command.enabled.takeIf { !it.isNullOrBlank() } ?: "true").isTrue()

        // Text that is not a number gives null, which leaves that side unbounded.
        min = (if (command.min?.startsWith("@") == true) resolver.resolve(command.min.substring(1), data) else command.min)?.toBigDecimalOrNull()
        minIncl = (if (command.minInclusive?.startsWith("@") == true) resolver.resolve(command.minInclusive.substring(1), data) else command.minInclusive).isTrue()

        max = (if (command.max?.startsWith("@") == true) resolver.resolve(command.max.substring(1), data) else command.max)?.toBigDecimalOrNull()
        maxIncl = (if (command.maxInclusive?.startsWith("@") == true) resolver.resolve(command.maxInclusive.substring(1), data) else command.maxInclusive).isTrue()
    }

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        // A disabled command returns quietly, with no error and no store change.
        if (!enabled) {
            return
        }

        if (mCommand.column.isNullOrBlank()) {
            ErrorReporter.reportError(Exception(Localization.translate("Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s", "'column'", "'addvalue'")), true)
            return
        }

        if (!data.contains(mCommand.column)) {
            ErrorReporter.reportError(Exception("Column '${mCommand.column}' was not found"), true)
            return
        }

        if (data.get(mCommand.column) == null) {
            ErrorReporter.reportError(Exception("Column '${mCommand.column}' has null value"), true)
            return
        }

        var _min: BigDecimal? = min
        var _max: BigDecimal? = max

        // -1 when the row has no parseable checkedBalance, which skips the balance check below.
        val availableBalance: Float = data.getString("checkedBalance")?.toFloatOrNull() ?: -1f

        val _step = BigDecimal(mCommand.step)
        val currVal = BigDecimal(data.getString(mCommand.column))
        // Whole values move by the step; fractional values snap to a whole number first: 2.5
        // becomes 3 with a positive step and 2 with a negative one, while 3 with step 1 becomes 4.
        val newVal: BigDecimal = when {
            currVal.remainder(BigDecimal.ONE).signum() == 0 -> {
                currVal.add(_step)
            }

            mCommand.step > 0 -> {
                currVal.add(BigDecimal.ONE - currVal.remainder(BigDecimal.ONE))
            }

            else -> {
                currVal.subtract(currVal.remainder(BigDecimal.ONE))
            }
        }


        // Only the first matching rule applies, and min is checked before max. With no minimum, 0
        // or less becomes 1; passing an inclusive bound sets the bound, while reaching an
        // exclusive bound keeps currVal, so the column is written unchanged.
        var toSetVal = when {
            _min == null && newVal <= BigDecimal.ZERO -> BigDecimal.ONE
            _min != null && minIncl && newVal < _min -> _min
            _min != null && !minIncl && newVal <= _min -> currVal
            _max != null && maxIncl && newVal > _max -> _max
            _max != null && !maxIncl && newVal >= _max -> currVal
            else -> newVal
        }.toFloat()


        //Check if step is available. The quantity of current item should not go to over the availableBalance.
        if (availableBalance >= 0) {
            val mu = MeasurementUnitsHandler(SFAMUValuesProvider())
            val muBasicQty: BigDecimal = mu.getBasicQuantity(data, mCommand.column)
            if (muBasicQty != BigDecimal.ZERO) {
                // The value divided by the basic quantity, rounded half up to two places: 6 over 2
                // gives 3.00, which is compared with the balance.
                val currentQty: BigDecimal = BigDecimal((toSetVal / muBasicQty.toFloat()).toDouble()).setScale(2, RoundingMode.HALF_UP)
                if (BigDecimal(availableBalance.toDouble()) < currentQty) {
                    // With balance 5, basic quantity 1 and a negative step, a value of 7 is cut to
                    // 5; with a positive step or a zero balance a toast shows the balance and
                    // nothing is stored.
                    if (availableBalance > 0 && _step < BigDecimal.ZERO) {
                        toSetVal = availableBalance * muBasicQty.toFloat()
                    } else {
                        SFA.showToast(Localization.translate("Το υπόλοιπο του είδους είναι: $availableBalance"), Toast.LENGTH_SHORT)
                        return
                    }
                }
            }
        }

        //Update the field
        mStore.change(data, mCommand.column, toSetVal, true)

        //Also update the quantity column
        if (mCommand.applyToStoreQty) {
            mStore.setQuantity(data, toSetVal)
        }

        // Reached only after the store was changed; every earlier return leaves the refresh flag
        // and the finish callback untouched.
        mRequiresRefresh = true
        triggerOnFinished()
    }
}
