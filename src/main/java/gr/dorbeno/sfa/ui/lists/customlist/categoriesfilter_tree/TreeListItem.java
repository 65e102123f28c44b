/*
 * Defines the id and display title a tree list item exposes.
 */
package gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree;

public interface TreeListItem {
    String getId();
    String getTitle();
}
