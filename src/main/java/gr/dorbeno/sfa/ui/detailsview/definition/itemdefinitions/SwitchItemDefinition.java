package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

public class SwitchItemDefinition extends ItemDefinition {

    public int maxLength;

    /**
     * How many lines the input can have (for multiline fields)
     */
    public int maxLines;

    public String editType;


    public String inputType;

    /**
     * Whether to use multiline for the input or not.
     */
    public boolean multiline;

    /**
     * The captions that must be displayed on the buttons on check and off check respectively
     */
    public String captionOn;
    public String captionOff;

    /**
     * The binding parent item for this field
     */
    public String bindingParentItem;


    public String calculationQuery;

    /**
     * @return The names of the parents
     */
    @Override
    public String[] getBindingParents() {
        return (bindingParentItem != null) ? new String[]{bindingParentItem} : new String[0];
    }
}
