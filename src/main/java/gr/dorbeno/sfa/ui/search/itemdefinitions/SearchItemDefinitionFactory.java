/*
 * Maps a general definition's itemType, ignoring case, to a specific definition class. It
 * recognises five types: column, combo, date, flag and number-compare.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions;

import gr.dorbeno.sfa.ui.search.itemdefinitions.items.ColumnSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.ComboSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.DateSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.FlagSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.NumberCompareSearchItemDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;

/**
 * Creates the specific search item definition matching a general definition's item type.
 */

public class SearchItemDefinitionFactory {


    /**
     * Returns null for a null definition, a blank itemType or an unknown type, so callers must
     * check the result. For example, "Combo" gives a ComboSearchItemDefinition, while "text" gives
     * null.
     */
    public static SpecificSearchItemDefinition getDefinition(GeneralSearchItemDefinition gen) {
        SpecificSearchItemDefinition result = null;
        if (gen != null && !StringExtKt.isNullOrBlank(gen.itemType)) {
            if (gen.itemType.equalsIgnoreCase("column")) {
                result = new ColumnSearchItemDefinition(gen);
            } else if (gen.itemType.equalsIgnoreCase("combo")) {
                result = new ComboSearchItemDefinition(gen);
            } else if (gen.itemType.equalsIgnoreCase("date")) {
                result = new DateSearchItemDefinition(gen);
            } else if (gen.itemType.equalsIgnoreCase("flag")) {
                result = new FlagSearchItemDefinition(gen);
            } else if (gen.itemType.equalsIgnoreCase("number-compare")) {
                result = new NumberCompareSearchItemDefinition(gen);
            }
        }
        return result;
    }

}
