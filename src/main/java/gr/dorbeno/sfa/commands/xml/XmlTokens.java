/*
 * Holds XPath and element-name constants for menu actions and views; MENU_SUBACTIONS_XPATH takes
 * an action id through its format placeholder.
 */
package gr.dorbeno.sfa.commands.xml;

public class XmlTokens {

    public static XmlTokens getInstance() {
        return new XmlTokens();
    }

    public final String MENU_PARENTACTIONS_XPATH = "//actions/action";

    public final String MENU_SUBACTIONS_XPATH = "//actions/action[@id='%1s']/subActions/action";

    public final String ROOT_NODE_VIEW = "view";

}
