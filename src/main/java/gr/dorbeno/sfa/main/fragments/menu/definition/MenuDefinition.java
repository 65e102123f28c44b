/*
 * Plain holder for a version string and a list of menu categories.
 */
package gr.dorbeno.sfa.main.fragments.menu.definition;

import java.util.ArrayList;

public class MenuDefinition {

    String version;
    public ArrayList<MenuCategoryDefinition> categories;

}
