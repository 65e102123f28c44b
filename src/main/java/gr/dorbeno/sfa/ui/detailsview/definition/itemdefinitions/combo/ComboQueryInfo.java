package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo;

/**
 * Holds the query text together with its display and value column names.
 */
public class ComboQueryInfo {
    public String query;	  /**< The query text. */

    public String displayValue; /**< Specifies the name of the display column. */

    public String dataValue;	  /**< Specifies the name of the value column. */
}
