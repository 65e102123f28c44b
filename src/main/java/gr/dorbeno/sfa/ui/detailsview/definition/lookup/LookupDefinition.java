/*
 * Plain holder of a lookup's query, its data, display, search and initial columns, its default
 * filters and ordering, and optional pre-selected value settings.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.lookup;

/**
 * Lookup definition.
 */
public class LookupDefinition {
    public String query;

    public String displayColumn;

    public String dataColumn;

    public String searchColumn;

    public String defaultFilters;

    public String orderBy;

    public String initialDataColumn;

    public PreSelectedValueDefinition preSelectedValueDefinition;
}
