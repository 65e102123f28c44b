/*
 * Two modes, NEW and EDIT, held in each ItemDefinition's mode field.
 */
package gr.dorbeno.sfa.ui.detailsview.definition;

public enum DetailViewMode {
    NEW,
    EDIT
}
