/*
 * Matches rows by position using the operator chosen at construction; only IS_ODD_NUMBER is
 * handled.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors.other;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector;

public class IndexSelector extends ValueSelector {

    private final ValueOperator mOperator;

    public IndexSelector(ValueSelectorDefinition definition, ValueOperator operator) {
        super(definition);
        mOperator=operator;
    }

    @Override
    public boolean evaluate(CursorRow currentRow) {
        // Position 1 gives idx 2, which is even, so the row matches; position 0 gives idx 1 and
        // does not.
        int idx = currentRow.getPosition() + 1;

        if (mOperator == ValueOperator.IS_ODD_NUMBER) {
            // matches rows whose zero-based position is odd
            if (idx%2!=0) {
                return false;
            }

            return true;
        }

        // Any other operator, or null, matches no row.
        return false;
    }
}
