package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

/**
 * Definition for {@link gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ButtonItemWidget}: a
 * button with a caption and an icon whose data is the menu action it runs.
 */
public class ButtonItemDefinition extends ItemDefinition {

    /**
     * Name of the icon shown on the button.
     */
    public String icon;
}
