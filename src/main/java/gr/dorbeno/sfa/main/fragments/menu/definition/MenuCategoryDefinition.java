/*
 * Holds one menu category read from an XML node, with title, enabled flag, id and visibility
 * resolved through a DataResolver. A missing enabled or visible attribute counts as true.
 */
package gr.dorbeno.sfa.main.fragments.menu.definition;

import gr.dorbeno.sfa.ui.expandlist.ListGroup;
import gr.dorbeno.sfa.utils.ValueUtils;
import gr.dorbeno.sfa.utils.databindings.DataResolver;
import gr.dorbeno.sfa.utils.databindings.NodeExtKt;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MenuCategoryDefinition extends ListGroup<MenuItemDefinition> {
    public final String id;
    /**
     * Initialized after the super constructor returns, so it keeps the title passed there, and
     * getName returns this copy.
     */
    public final String title = super.getName();
    public final boolean visible;
    public ArrayList<MenuItemDefinition> items;

    public MenuCategoryDefinition(Node actionItem, DataResolver resolver) {
        super(NodeExtKt.resolve(actionItem, resolver,"title"), ValueUtils.getBool(NodeExtKt.resolve(actionItem, resolver,"enabled","true")));

        id = NodeExtKt.resolve(actionItem, resolver, "id");
        visible = ValueUtils.getBool(NodeExtKt.resolve(actionItem, resolver,"visible","true"));
        items = new ArrayList<>();
    }


    @Override
    public String getName() {
        return title;
    }
}
