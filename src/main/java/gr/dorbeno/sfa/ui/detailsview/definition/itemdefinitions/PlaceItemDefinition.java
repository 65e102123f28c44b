package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

/**
 * Definition for a place item.
 */
public class PlaceItemDefinition extends TextItemDefinition {

    public String postalCode;
    public String number;
    /**
     * The columns where the latitude and longitude of the place are saved.
     */
    public String latColumn;
    public String lngColumn;
    public String telColumn;

}
