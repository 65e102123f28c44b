/*
 * Pairs a search item definition with the condition text it produced. A null or blank filterText
 * adds no condition when SearchFilterHandler joins the changes.
 */
package gr.dorbeno.sfa.ui.search.filters;

import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;

/**
 * Data holder of filter changes.
 */

public class FilterChange {
    public final SpecificSearchItemDefinition definition;
    public final String filterText;

    public FilterChange(SpecificSearchItemDefinition definition, String filterText) {
        this.definition = definition;
        this.filterText = filterText;
    }
}
