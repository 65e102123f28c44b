/*
 * Date field definition whose getBindingParents returns bindingParentItem as a one-element array,
 * or an empty array when it is null.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

public class DateItemDefinition extends ItemDefinition {
    public String dateMode;
    public int dayDif;
    public int minuteDif;
    /**
     * A field binding parent
     */
    public String bindingParentItem;

    @Override
    public String[] getBindingParents() {
        return (bindingParentItem != null) ? new String[]{bindingParentItem} : new String[0];
    }
}
