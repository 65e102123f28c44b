package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

public class MessageItemDefinition extends ItemDefinition {
    /**
     * Whether the message is not recalculated after a value changes.
     */
    public boolean ignoreCalcAfterChange;

    public boolean visible;
    public String calculationQuery;

    /**
     * The names of the fields that must have data in order for this Message field to become visible.
     */
    public String requiredBind;

    /**
     * A field binding parent
     */
    public String bindingParentItem;

    @Override
    public String[] getBindingParents() {
        return (bindingParentItem != null) ? new String[]{bindingParentItem} : new String[0];
    }
}
