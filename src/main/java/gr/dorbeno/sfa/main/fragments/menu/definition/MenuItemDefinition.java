/*
 * Builds one menu item from an XML action node under a category. The constructor resolves title,
 * id, icon and command through the DataResolver and combines its own enabled and visible flags
 * with the category's. It then scans child elements: param and data entries fill two name-to-value
 * maps, and an exception element becomes a SelectorsGroupDefinition built from nested evaluate
 * elements. buildParams and buildCursor later turn the two maps into command parameters and a
 * CursorRow.
 */
package gr.dorbeno.sfa.main.fragments.menu.definition;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.expandlist.ListElement;
import gr.dorbeno.sfa.utils.ValueUtils;
import gr.dorbeno.sfa.utils.databindings.DataResolver;
import gr.dorbeno.sfa.utils.databindings.NodeExtKt;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class MenuItemDefinition extends ListElement {
    public String id;
    public String icon;
    public String command;
    public boolean visible;

    public HashMap<String, String> params = new HashMap<>();
    public HashMap<String, String> data = new HashMap<>();
    /**
     * Set after the super constructor returns, so it keeps the title given there, and getName
     * returns it.
     */
    public String title = super.getName();

    public SelectorsGroupDefinition exception;

    public MenuItemDefinition(MenuCategoryDefinition pageDefinition, Node actionItem, DataResolver resolver) {
        // Enabled only if both the category and the item are enabled, with a missing attribute
        // counting as true. An item under a disabled category is therefore disabled whatever it
        // declares.
        super(NodeExtKt.resolve(actionItem, resolver,"title"), pageDefinition.enabled && ValueUtils.getBool(NodeExtKt.resolve(actionItem, resolver,"enabled","true")));

        id = NodeExtKt.resolve(actionItem, resolver,"id");
        icon = NodeExtKt.resolve(actionItem, resolver,"icon");
        command = NodeExtKt.resolve(actionItem, resolver,"command");
        // Visibility follows the same rule, so a hidden category hides every item built with it.
        visible =  pageDefinition.visible && ValueUtils.getBool(NodeExtKt.resolve(actionItem, resolver,"visible","true"));

        // Child element names are compared in lower case, so Param and PARAM also match. Text
        // nodes and other names fall through the switch untouched.
        for (int j = 0; j < actionItem.getChildNodes().getLength(); j++) {
            Node c = actionItem.getChildNodes().item(j);
            switch (c.getNodeName().toLowerCase()) {
                case "param":
                    addExtra(params, c);
                    break;

                case "data":
                    addExtra(data, c);
                    break;

                case "exception":
                    // Each exception element starts a new group, so if several appear only the
                    // last one is kept.
                    exception = new SelectorsGroupDefinition();
                    addException(c);
                    break;
            }
        }
    }

    @Override
    public String getName() {
        return title;
    }

    private void addException(Node item) {
        for (int i = 0; i < item.getChildNodes().getLength(); i++) {
            Node c = item.getChildNodes().item(i);
            switch (c.getNodeName().toLowerCase()) {
                case "evaluate":
                    ValueSelectorDefinition definition = getValueSelectorDefinition(c);
                    exception.addSelectorDefinition(definition);
                    break;
            }
        }
    }

    /**
     * Reads the type, operator, source and value attributes case-insensitively and ignores any
     * others. A result child supplies the result text, with the last one winning if repeated. Each
     * nested evaluate is built by recursion into subSelectors, so trees of any depth are kept.
     */
    private ValueSelectorDefinition getValueSelectorDefinition(Node item) {
        ValueSelectorDefinition valueSelectorDefinition = new ValueSelectorDefinition();

        for (int n = 0; n < item.getAttributes().getLength(); n++) {
            Node attribute = item.getAttributes().item(n);

            switch (attribute.getNodeName().toLowerCase()) {
                case "type":
                    valueSelectorDefinition.type = ValueSelectorType.fromString(attribute.getNodeValue());
                    break;

                case "operator":
                    valueSelectorDefinition.operator = ValueOperator.fromString(attribute.getNodeValue());
                    break;

                case "source":
                    valueSelectorDefinition.source = attribute.getNodeValue();
                    break;

                case "value":
                    valueSelectorDefinition.value = attribute.getNodeValue();
                    break;


            }
        }

        for (int n = 0; n < item.getChildNodes().getLength(); n++) {
            Node c = item.getChildNodes().item(n);
            switch (c.getNodeName().toLowerCase()) {
                case "result":
                    valueSelectorDefinition.result = c.getTextContent();
                    break;

                case "evaluate":
                    ValueSelectorDefinition select = getValueSelectorDefinition(c);
                    valueSelectorDefinition.subSelectors.add(select);
                    break;
            }
        }

        return valueSelectorDefinition;

    }

    /**
     * An entry is stored only when both the name and value attributes exist, and a repeated name
     * overwrites the earlier value.
     */
    private void addExtra(Map<String, String> liveParams, Node item) {
        Node name = item.getAttributes().getNamedItem("name");
        Node value = item.getAttributes().getNamedItem("value");

        if (name != null && value != null) {
            liveParams.put(name.getNodeValue(), value.getNodeValue());
        }
    }

    /**
     * Returns null rather than an empty list when there are no params. List order follows HashMap
     * iteration, not the XML order.
     */
    public ArrayList<PassedParamForCommand> buildParams() {
        if (params.size() == 0) {
            return null;
        }

        ArrayList<PassedParamForCommand> paramsList = new ArrayList<>();

        for (String key : params.keySet()) {
            paramsList.add(new PassedParamForCommand(key, params.get(key)));
        }

        return paramsList;
    }

    /**
     * Returns null when there is no data; otherwise the row receives a new HashMap copy of the
     * entries with Object values.
     */
    public CursorRow buildCursor() {
        if (data.size() == 0) {
            return null;
        }
        CursorRow cursor = new CursorRow();
        cursor.put(new HashMap<String, Object>(data));
        return cursor;
    }

}
