/*
 * Combines child selectors with AND or OR logic. The constructor builds each sub-definition
 * through the factory once, so nested compounds form a tree that evaluate walks recursively,
 * stopping early where the result is settled.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors.compound;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelectorFactory;

import java.util.ArrayList;

public class CompoundSelector extends ValueSelector {
    /**
     * True only for ValueOperator.AND; every other operator, including null, makes this an OR.
     */
    boolean isAND;
    ArrayList<ValueSelector>  mSelectors;

    public CompoundSelector(ValueSelectorDefinition definition) {
        super(definition);
        isAND = definition.operator == ValueOperator.AND;
        mSelectors = new ArrayList<>();

        for (ValueSelectorDefinition subDefinition : definition.subSelectors) {
            ValueSelector selector = ValueSelectorFactory.createSelector(subDefinition);
            // Children the factory cannot build are dropped, so they neither fail an AND nor
            // satisfy an OR. If every child is dropped, the empty-list rule in evaluate decides
            // the result.
            if (selector != null) {
                mSelectors.add(selector);
            }
        }
    }

    @Override
    public boolean evaluate(CursorRow currentRow) {
        // AND stops on the first false, OR on the first true. An empty AND is true and an empty OR
        // is false.
        if (isAND) {
            for (ValueSelector s : mSelectors) {
                if (!s.evaluate(currentRow)) {
                    return false;
                }
            }

            return true;
        } else {
            for (ValueSelector s : mSelectors) {
                if (s.evaluate(currentRow)) {
                    return true;
                }
            }

            return false;
        }
    }
}
