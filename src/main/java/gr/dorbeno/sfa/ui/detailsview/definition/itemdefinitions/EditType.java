/*
 * String constants naming the two edit types that definitions store in editType.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

public class EditType {
    public static final String TYPE_NUMERIC = "TYPE_NUMERIC";
    public static final String TYPE_TEXT = "TYPE_TEXT";
}
