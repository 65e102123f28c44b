/*
 * Settings for a message-showing item: at most one binding parent, plus an optional calculation
 * query and flags.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

/**
 * Definition for {@link gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ToastItemWidget}.
 */
public class ToastItemDefinition extends ItemDefinition {


    public String bindingParentItem;
    public String calculationQuery;
    public boolean ignoreCalcAfterChange;
    public String requiredbind;

    @Override
    public String[] getBindingParents() {
        // With no parent set, this gives an empty array, never null.
        if (bindingParentItem != null) return new String[]{bindingParentItem};
        else return new String[0];
    }


}
