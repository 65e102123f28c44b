/*
 * Evaluates one condition on a data row by resolving the source and comparison value from the row,
 * then applying the configured operator. Ordering operators compare as decimals when both sides
 * parse and otherwise compare text.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors.check

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector

class CheckValueSelector(definition: ValueSelectorDefinition) : ValueSelector(definition) {

    override fun evaluate(dataRow: CursorRow?): Boolean {

        // With NO_OPERATOR the result is false and no binding is resolved.
        return if (mDefinition.operator == ValueOperator.NO_OPERATOR) {
            false
        } else {
            val svalue = DataBindingResolver.resolve(mDefinition.source, RowColumnBrowser(dataRow))
            val scompValue = DataBindingResolver.resolve(mDefinition.value, RowColumnBrowser(dataRow))

            val value = svalue?.toBigDecimalOrNull()
            val compValue = scompValue?.toBigDecimalOrNull()

            when (mDefinition.operator) {
                // Both the numeric values and the raw strings must match, so "1.0" differs from
                // "1"; non-numeric strings compare by text alone.
                ValueOperator.EQUALS -> value == compValue && svalue == scompValue
                ValueOperator.NOT_EQUALS -> !(value == compValue && svalue == scompValue)
                // If either side is not numeric, null counts as an empty string and the comparison
                // is by text, so "10x" < "9".
                ValueOperator.GREATER_OR_EQUAL -> if (value != null && compValue != null) value >= compValue else (svalue ?: "") >= (scompValue ?: "")
                ValueOperator.GREATER -> if (value != null && compValue != null) value > compValue else (svalue ?: "") > (scompValue ?: "")
                ValueOperator.LESS_OR_EQUAL -> if (value != null && compValue != null) value <= compValue else (svalue ?: "") <= (scompValue ?: "")
                ValueOperator.LESS -> if (value != null && compValue != null) value < compValue else (svalue ?: "") < (scompValue ?: "")
                ValueOperator.IS_NULL -> svalue == null
                ValueOperator.IS_NOT_NULL -> svalue != null
                ValueOperator.IS_EMPTY -> svalue?.isEmpty() ?: true
                ValueOperator.IS_NOT_EMPTY -> !(svalue?.isEmpty() ?: true)
                // The list is split on commas without trimming, so "a, b" does not contain "b"; a
                // null list gives false.
                ValueOperator.IN -> scompValue?.split(',')?.contains(svalue) ?: false
                ValueOperator.NOT_IN -> !(scompValue?.split(',')?.contains(svalue) ?: false)
                else -> false
            }
        }
    }
}
