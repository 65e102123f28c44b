package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;

/**
 * Definition which includes all the customizable attributes of a text field.
 */
public class TextItemDefinition extends ItemDefinition {

    public boolean multiline;

    /**
     * Limits the lines of a multiline field.
     */
    public int maxLines;

    public String icon;

    public int maxLength;
    public String inputType;

    /**
     * The edit type of the item.
     */
    public String editType;

    /**
     * Whether the calculation query is not re-run after a value changes
     */
    public boolean ignoreCalcAfterChange;
    public String calculationQuery;

    /**
     * The format of the variable value of this field.
     */
    public String varFormat;

    /**
     * The names of the fields that must have data in order for this TextField to become visible.
     */
    public String requiredbind;

    /**
     * The binding parent items for this field - comma separated list.
     */
    public String bindingParentItem;

    /**
     * The definition for a combo if such a definition was set
     */
    public ComboDefinition comboDefinition = null;

    /**
     * @return The names of the parents
     */
    @Override
    public String[] getBindingParents() {
        return (bindingParentItem != null) ? bindingParentItem.split(",") : new String[0];
    }


}
