/*
 * Base for typed search items. Each subclass builds its own view, turns an entered value into a
 * FilterChange, and supplies the key that SearchFilterHandler uses to keep one change per item.
 * The constructor copies the shared visibility and parent flags and the depended-ids list from the
 * general definition.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions;

import android.content.Context;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;

import java.util.ArrayList;

/**
 * SearchItem definition.
 */

public abstract class SpecificSearchItemDefinition {

    //Default is true
    public boolean visible = true;
    //Default is false
    public boolean disabledOnEmptyParent = false;

    public ArrayList<String> dependedDefinitions; //of ids

    public SpecificSearchItemDefinition(GeneralSearchItemDefinition gen) {
        if (gen != null) {
            // The list is shared by reference with the general definition. When gen is null, the
            // list stays null.
            this.dependedDefinitions = gen.dependedDefinitions;
            this.visible = gen.visible;
            this.disabledOnEmptyParent = gen.disabledOnEmptyParent;
        }
    }

    public abstract SearchItemView getView(Context context,
                                           CustomSearchView customView,
                                           ComboItemsHandler comboItemsFactory);

    public abstract FilterChange getFilterChange(String value);

    public abstract String getKey();
}
