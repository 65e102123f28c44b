/*
 * Selector that matches every row and carries a fixed result string.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors.other;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector;

public class ConstantSelector extends ValueSelector {

    public ConstantSelector(ValueSelectorDefinition definition, String value) {
        super(definition);
        // Copies the value into the shared definition so getResult returns it; this changes the
        // definition object passed in.
        definition.result=value;
    }

    @Override
    public boolean evaluate(CursorRow currentRow) {
        return true;
    }
}
