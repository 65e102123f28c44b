/*
 * Adds public fields for latitude and longitude column names, a context action and an icon to the
 * text item definition.
 */
package gr.dorbeno.sfa.commands.parsers.infocard;

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.TextItemDefinition;

public class DetailInfoDefinition extends TextItemDefinition {

    public String latColumn;
    public String lngColumn;
    public ContextAction action;
    public String icon;
}
