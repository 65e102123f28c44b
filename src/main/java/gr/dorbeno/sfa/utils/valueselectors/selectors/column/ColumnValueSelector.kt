/*
 * Tests a cursor row against a selector definition by comparing the source value with the
 * definition's value, resolved as a binding over that same row; each operator chooses text or
 * BigDecimal comparison.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors.column

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector
import java.math.BigDecimal

class ColumnValueSelector(definition: ValueSelectorDefinition) : ValueSelector(definition) {

    override fun evaluate(dataRow: CursorRow): Boolean {
        // A missing or NO_OPERATOR operator yields false before any value is read.
        if (mDefinition.operator == ValueOperator.NO_OPERATOR) return false
        val left = getValue(dataRow, mDefinition.source)
        val right = DataBindingResolver.resolve(mDefinition.value, RowColumnBrowser(dataRow))
        // Parsing gives null for null or non-numeric text.
        val leftBD = left?.toBigDecimalOrNull()
        val rightBD = right?.toBigDecimalOrNull()

        // Ordering compares numerically when the right side is a number, otherwise as strings
        return when (mDefinition.operator ?: return false) {
            // Both the parsed numbers and the text must match, so "1.0" against "1" is false.
            ValueOperator.EQUALS -> leftBD == rightBD && left == right
            ValueOperator.NOT_EQUALS -> leftBD != rightBD || left != right
            // With a numeric right side, a non-numeric left counts as zero, so "abc" >= "3" is
            // false; otherwise null sides become "0" and the text compares lexicographically, so
            // "10" < "9".
            ValueOperator.GREATER_OR_EQUAL -> if (rightBD != null) (leftBD?: BigDecimal.ZERO).compareTo(rightBD) >= 0 else (left ?: "0").compareTo(right ?: "0") >= 0
            ValueOperator.GREATER -> if (rightBD != null) (leftBD ?: BigDecimal.ZERO).compareTo(rightBD) > 0 else (left ?: "0").compareTo(right ?: "0") > 0
            ValueOperator.LESS_OR_EQUAL -> if (rightBD != null) (leftBD ?: BigDecimal.ZERO).compareTo(rightBD) <= 0 else (left ?: "0").compareTo(right ?: "0") <= 0
            ValueOperator.LESS -> if (rightBD != null) (leftBD ?: BigDecimal.ZERO).compareTo(rightBD) < 0 else (left ?: "0").compareTo(right ?: "0") < 0
            ValueOperator.IS_NULL -> left == null
            // True for null as well as "".
            ValueOperator.IS_EMPTY -> left?.isEmpty() != false
            ValueOperator.IS_NOT_NULL -> left != null
            ValueOperator.IS_NOT_EMPTY -> left?.isEmpty() == false
            // Items are not trimmed, so "a, b" does not contain "b"; a null right side matches
            // nothing.
            ValueOperator.IN -> right?.split(',').orEmpty().contains(left)
            ValueOperator.NOT_IN -> !(right?.split(',').orEmpty().contains(left))
            else -> false
        }
    }
}
