/*
 * Builds a CategoriesFilterDefinition from the current XML element. Its attributes set the id, the
 * flags and a query taken from the named entity. Its child elements add filter columns, capture
 * actions and collect name/value params. After the closing tag is reached, each [[name]]
 * placeholder in the query is replaced by the matching param value. Params and actions live in
 * instance fields, so each parser from newInstance is independent, and parse resets the param list
 * on entry.
 */
package gr.dorbeno.sfa.commands.parsers.list;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.CategoriesFilterDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.FilterColumn;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//====================================================================
// a parser for categories filter
//====================================================================
public class CategoriesFilterParser {

    //---------------------------------------------------------------------
    // initialization
    //---------------------------------------------------------------------
    public static CategoriesFilterParser newInstance() {

        // A new parser per call keeps the mutable action and param fields from being shared
        // between filters.
        return new CategoriesFilterParser();
    }


    //---------------------------------------------------------------------
    // memory
    //---------------------------------------------------------------------
    protected ArrayList<ContextAction> mCommandActions;
    /**
     * Recreated at the start of each parse, so params from an earlier element never leak into the
     * next query's bindings.
     */
    private ArrayList<ComboQueryParam> mQueryParams;


    //------------------------------------------------------------------------------
    // parse from xml
    //------------------------------------------------------------------------------
    public CategoriesFilterDefinition parse(XmlPullUtils xml) throws IOException, XmlPullParserException
    {
        // create the categories filter definition
        CategoriesFilterDefinition categoriesFilterDefinition = new CategoriesFilterDefinition();
        mQueryParams = new ArrayList<>();

        // load attributes
        int n = xml.getAttributeCount();
        // Attribute names are matched case-insensitively, and unknown names are ignored without
        // error.
        for (int i = 0; i < n; i++) {

            // keep the attribute name
            final String name = xml.getAttributeName(i);

            if (name.equalsIgnoreCase("id")) {
                categoriesFilterDefinition.id = xml.getAttributeValue("id");
            } else if (name.equalsIgnoreCase("entity")) {
                // Only the entity's query text is kept. It may still hold [[name]] placeholders,
                // which are filled in once the param children have been read.
                final ViewEntity viewEntity = new ViewEntity(xml.getAttributeValue("entity"));
                final ViewEntity.QueryInfo queryInfo = viewEntity.getQueryInfo();
                categoriesFilterDefinition.query = queryInfo.query.toString();
            } else if (name.equalsIgnoreCase("multi-select")) {
                categoriesFilterDefinition.multiSelect = xml.getBoolAttributeValue("multi-select");
            } else if (name.equalsIgnoreCase("root-caption")) {
                categoriesFilterDefinition.rootCaption = xml.getAttributeValue("root-caption");
            } else if (name.equalsIgnoreCase("hide-leaf-categories")) {
                categoriesFilterDefinition.hideLeafCategories = xml.getBoolAttributeValue("hide-leaf-categories");
            } else if (name.equalsIgnoreCase("auto-select-first-node")) {
                categoriesFilterDefinition.autoSelectFirstNode = xml.getBoolAttributeValue("auto-select-first-node");
            } else if (name.equalsIgnoreCase("select-items-if-leaf")) {
                categoriesFilterDefinition.showItemsIfLeaf = xml.getBoolAttributeValue("select-items-if-leaf");
            }
        }

        // iterate xml elements and keep info
        do {
            // The parser starts on the filter's own start tag, so the first END_TAG reached
            // belongs to that element, provided each child branch has fully consumed its child.
            int tag = xml.next();

            if (tag == XmlPullParser.END_TAG) {
                break;
            }

            // if the current tag is not a start one, skip to next
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // get the name
            final String name = xml.getName();

            // if it is a filter
            if ("filter".equals(name)) {
                final String columnName = xml.getAttributeValue("column");
                final String filterMode = xml.getAttributeValue("mode");
                final String source = xml.getAttributeValue("source");

                categoriesFilterDefinition.filterColumns.add(new FilterColumn(columnName, filterMode, source));

                // A filter carries data only in attributes. This next() steps onto its own end tag
                // so the loop's END_TAG check does not stop early, which holds when the child is
                // an empty element.
                xml.next();
                // if it is an action, parse the actions
            } else if ("action".equals(name)) {
                // A later action element replaces the actions from an earlier one rather than
                // adding to them.
                mCommandActions = ActionsParser.getInstance().parseActions(xml);
                xml.next();
                // if it is a param
            } else if ("param".equals(name)) {
                final ComboQueryParam param = new ComboQueryParam();
                param.name = xml.getAttributeValue("name");
                param.value = xml.getAttributeValue("value");
                // Params are kept in document order, which is the order in which resolveBindings
                // applies them.
                mQueryParams.add(param);

                xml.next();
            } else {
                // skip elements
                xml.skip();
            }
        } while (true);

        // resolve the query bindings and return the definition
        categoriesFilterDefinition.query = resolveBindings(categoriesFilterDefinition.query, mQueryParams);
        return categoriesFilterDefinition;
    }

    //------------------------------------------------------------------------------
    // set the binding ([[PARAM_NAME]]) data
    //------------------------------------------------------------------------------
    private String resolveBindings(String query, ArrayList<ComboQueryParam> queryParams) {

        // Each param replaces every occurrence of its placeholder, e.g. "WHERE type = [[KIND]]"
        // with param KIND=3 becomes "WHERE type = 3". With duplicate names, the first param
        // consumes all the placeholders and later ones find nothing to replace. Placeholders with
        // no matching param stay in the query text.
        for (ComboQueryParam comboQueryParam : queryParams) {
            query = query.replace("[[" + comboQueryParam.name + "]]", comboQueryParam.value);
        }

        return query;
    }
}
