/*
 * Maps a definition's type to the matching selector subclass: constant, column, index, compound or
 * check. Callers get null instead of an exception, so they must treat null as "no selector".
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors;

import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorType;
import gr.dorbeno.sfa.utils.valueselectors.selectors.check.CheckValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.column.ColumnValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.compound.CompoundSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.other.ConstantSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.other.IndexSelector;

public class ValueSelectorFactory {

    public static ValueSelector createSelector(ValueSelectorDefinition definition) {

        // A null definition, or an exception thrown by any constructor (including nested compound
        // ones), lands in the catch and yields null.
        try {

            ValueSelectorType type = definition.type;
            if (type == ValueSelectorType.CONSTANT) {

                return new ConstantSelector(definition, definition.value);
            } else if (type == ValueSelectorType.COLUMN) {

                return new ColumnValueSelector(definition);
            } else if (type == ValueSelectorType.INDEX) {

                return new IndexSelector(definition, definition.operator);
            } else if (type == ValueSelectorType.COMPOUND) {

                return new CompoundSelector(definition);
            } else if (type == ValueSelectorType.CHECK) {
                return new CheckValueSelector(definition);
            }

        } catch (Exception ex)   {
            ex.printStackTrace();
        }

        // A type not listed above also ends here.
        return null;
    }

}
