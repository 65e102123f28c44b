/*
 * Steps a numeric store column by a fixed amount within optional bounds. The enabled flag and the
 * bounds are resolved once at construction, as literals or as @variables looked up against that
 * row. Execute then reads the current value, computes the bounded next value and writes it to the
 * store, either to the column alone or to the column and the quantity.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.isTrue
import java.math.BigDecimal

class AddValueCommand(command: CustomViewCommandDefinition, resolver: VariableResolver, data: CursorRow) : ListItemCommand(
        command) {

    /**
     * A value starting with @ names a variable resolved against the construction row, and a null
     * or blank value counts as enabled.
     */
    private val enabled: Boolean = (if (command.enabled?.startsWith("@") == true) {
        resolver.resolve(command.enabled.substring(1), data)
    } else {
        if (!command.enabled.isNullOrBlank()) command.enabled else "true"
    }).isTrue()

    private var min: BigDecimal? = BigDecimal.ZERO
    private var minIncl = false
    private var max: BigDecimal? = null
    private var maxIncl = false

    init {
        // Each bound follows the same @ rule; a missing or non-numeric min becomes null here,
        // which execute treats as zero.
        min = command.min?.let {
            if (it.startsWith("@")) {
                resolver.resolve(it.substring(1), data)
            } else {
                command.min
            }
        }?.toBigDecimalOrNull()
        minIncl = command.minInclusive?.let {
            if (it.startsWith("@")) {
                resolver.resolve(it.substring(1), data)
            } else {
                command.minInclusive
            }
        }.isTrue()
        max = command.max?.let {
            if (it.startsWith("@")) {
                resolver.resolve(it.substring(1), data)
            } else {
                command.max
            }
        }?.toBigDecimalOrNull()
        maxIncl = command.maxInclusive?.let {
            if (it.startsWith("@")) {
                resolver.resolve(it.substring(1), data)
            } else {
                command.maxInclusive
            }
        }.isTrue()
    }

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        if (!enabled) return
        if (mCommand.column.isNullOrBlank()) {
            ErrorReporter.reportError(Throwable(Localization.translate("\u0397 \u03b9\u03b4\u03b9\u03cc\u03c4\u03b7\u03c4\u03b1 %s \u03c0\u03c1\u03ad\u03c0\u03b5\u03b9 \u03bd\u03b1 \u03bf\u03c1\u03b9\u03c3\u03c4\u03b5\u03af \u03c3\u03c4\u03b7\u03bd \u03b5\u03bd\u03c4\u03bf\u03bb\u03ae %s",
                    "'column'",
                    "'add_value'")), true)

            return
        }
        if (!data.contains(mCommand.column)) {
            ErrorReporter.reportError(Throwable("Column '${mCommand.column}' was not found"), true)
            return
        }
        // The column must hold a decimal string, or the BigDecimal constructor throws.
        val curValue = BigDecimal(data.getString(mCommand.column))
        // Bounds are compared by numeric value so that equality tests ignore trailing
        // zeros. For example, a min of 1.00 compares equal to a value of 1.
        val minCompare: BigDecimal = min ?: BigDecimal.ZERO
        val maxCompare: BigDecimal? = max
        val nextValue = curValue + BigDecimal(mCommand.step)
        var lastValue: BigDecimal = curValue
        // An exclusive bound refuses a step that lands exactly on it and keeps the current value.
        // For example, with min 0 exclusive, value 1 and step -1, the result 0 is refused and 1
        // stays; with step -3, the result -2 is below min and is clamped to 0.
        if (minIncl || nextValue.compareTo(minCompare) != 0) {
            if (nextValue < minCompare) {
                lastValue = minCompare
            } else if (maxCompare == null || maxIncl || nextValue.compareTo(maxCompare) != 0) {
                // A step past max is clamped to it: with max 10, value 9 and step 2, the result 11
                // is stored as 10.
                lastValue = if (maxCompare != null && nextValue > maxCompare) {
                    maxCompare
                } else {
                    nextValue
                }
            }
        }
        // The bounded result reaches the store as a Float, so digits beyond Float precision are
        // lost.
        val floatVal = lastValue.toFloat()
        // mData is cast to StoreData for every write, so a row of any other type throws
        // ClassCastException.
        if (mCommand.applyToStoreQty) {
            store.change(mData as StoreData, mCommand.column, floatVal, false)
            store.setQuantity(mData as StoreData, floatVal)
        } else {
            store.change(mData as StoreData, mCommand.column, floatVal, true)
        }
        mRequiresRefresh = true
        triggerOnFinished()
    }

    companion object {
        const val TAG = "add_value"
    }
}
