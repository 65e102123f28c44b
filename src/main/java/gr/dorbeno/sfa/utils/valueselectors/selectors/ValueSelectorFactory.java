package gr.dorbeno.sfa.utils.valueselectors.selectors;

import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorType;
import gr.dorbeno.sfa.utils.valueselectors.selectors.check.CheckValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.column.ColumnValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.compound.CompoundSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.other.ConstantSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.other.IndexSelector;

public class ValueSelectorFactory {

    /**
     * Returns null for a type with no branch below, and also when building fails. A null
     * definition throws inside the try and so also gives null.
     */
    public static ValueSelector createSelector(ValueSelectorDefinition definition) {

        try {

            ValueSelectorType t = definition.type;
            if (t == ValueSelectorType.CONSTANT) {

                ValueSelector valueSelector = new ConstantSelector(definition, definition.value);

                return  valueSelector;
            } else if (t == ValueSelectorType.COLUMN) {

                ValueSelector valueSelector = new ColumnValueSelector(definition);

                return  valueSelector;
            } else if (t == ValueSelectorType.INDEX) {

                ValueSelector valueSelector = new IndexSelector(definition, definition.operator);

                return  valueSelector;
            } else if (t == ValueSelectorType.COMPOUND) {

                ValueSelector valueSelector = new CompoundSelector(definition);

                return  valueSelector;
            } else if (t == ValueSelectorType.CHECK) {
                ValueSelector valueSelector = new CheckValueSelector(definition);

                return valueSelector;
            }

        } catch (Exception ex)   {
            ex.printStackTrace();
        }

        return null;
    }

}
