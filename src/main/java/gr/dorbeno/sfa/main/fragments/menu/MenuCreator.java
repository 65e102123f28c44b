/*
 * Builds the expandable menu model from an XML menu definition. getMenuData reads the text through
 * the file reader and parses it into a DOM. An XPath from XmlTokens then selects the category
 * nodes, and for each visible category a second XPath keyed by that category's id collects its
 * items. Attributes at both levels are resolved through the shared DataResolver, and only visible
 * categories and items reach the returned GroupListData.
 */
package gr.dorbeno.sfa.main.fragments.menu;

import gr.dorbeno.sfa.commands.xml.XmlTokens;
import gr.dorbeno.sfa.main.fragments.menu.definition.MenuCategoryDefinition;
import gr.dorbeno.sfa.main.fragments.menu.definition.MenuItemDefinition;
import gr.dorbeno.sfa.ui.expandlist.GroupListData;
import gr.dorbeno.sfa.utils.databindings.DataResolver;
import gr.dorbeno.sfa.utils.files.IFileReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuCreator {

    private final IFileReader mFileReader;
    private final DataResolver mResolver;

    public MenuCreator(IFileReader fileReader, DataResolver resolver) {
        mFileReader = fileReader;
        mResolver = resolver;
    }

    /**
     * Returns null in three cases: reading throws IOException, the reader returns null, or
     * anything in parsing or XPath evaluation throws. In the last case the stack trace is printed
     * and the partly built result is dropped.
     */
    public GroupListData<MenuCategoryDefinition> getMenuData(String menuXml) {
        String xml;
        try {
            xml = mFileReader.read(menuXml);
        } catch (IOException e) {
            return null;
        }

        if (xml == null) {
            return null;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references in the menu text are kept as reference nodes instead of being replaced
        // by their content.
        dbf.setExpandEntityReferences(false);

        try {
            XmlTokens xmlTokens = XmlTokens.getInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            Document doc = db.parse(is);
            XPath xPath = XPathFactory.newInstance().newXPath();

            GroupListData<MenuCategoryDefinition> sections = new GroupListData<>();

            NodeList nodesActions = (NodeList) xPath.compile(xmlTokens.MENU_PARENTACTIONS_XPATH).evaluate(doc, XPathConstants.NODESET);

            for (int i = 0; i < nodesActions.getLength(); i++) {
                Node actionItem = nodesActions.item(i);
                MenuCategoryDefinition pageDefinition = new MenuCategoryDefinition(actionItem, mResolver);

                // A hidden category is neither added nor queried for items, so its children are
                // never built.
                if (pageDefinition.visible) {
                    sections.addGroup(pageDefinition);

                    // String.format fills the subaction template with this category's id, so each
                    // query is scoped to one category's items.
                    NodeList nodesPage = (NodeList) xPath.compile(String.format(xmlTokens.MENU_SUBACTIONS_XPATH, pageDefinition.id)).evaluate(doc, XPathConstants.NODESET);

                    for (int n = 0; n < nodesPage.getLength(); n++) {
                        Node actionPage = nodesPage.item(n);
                        MenuItemDefinition cardDefinition = new MenuItemDefinition(pageDefinition, actionPage, mResolver);

                        if (cardDefinition.visible) {
                            pageDefinition.addItem(cardDefinition);
                        }
                    }
                }
            }

            return sections;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
