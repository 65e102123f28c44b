/*
 * Represents an on/off search field whose condition is a fixed SQL fragment taken from the general
 * definition. The incoming string is turned into a boolean by StringExtKt.getBool. When on, the
 * fragment, padded with spaces, is wrapped in a FilterChange. When off, the text is empty rather
 * than null.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions.items;

import android.content.Context;
import android.os.Build;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.FlagSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.Objects;

/**
 * Item definition for on/off flag items.
 */
public class FlagSearchItemDefinition extends SpecificSearchItemDefinition {

    public String caption;

    public String filter;

    public FlagSearchItemDefinition(GeneralSearchItemDefinition generalSearchItemDefinition) {
        super(generalSearchItemDefinition);

        this.caption = generalSearchItemDefinition.caption;
        this.filter = generalSearchItemDefinition.filter;
    }

    @Override
    public SearchItemView getView(Context context, CustomSearchView parent, ComboItemsHandler itemsHandler) {
        return new FlagSearchItemView(context, this, parent);
    }

    @Override
    public FilterChange getFilterChange(String value) {
        boolean enabled = StringExtKt.getBool(value);
        return getFilterChange(enabled);
    }

    public FilterChange getFilterChange(boolean enabled) {
        return new FilterChange(this, getFilterText(enabled));
    }

    private String getFilterText(boolean enabled) {
        if (enabled) {
            // The surrounding spaces keep the fragment's tokens apart from any text it is joined
            // to.
            return " " + filter + " ";
        } else {
            return "";
        }
    }

    @Override
    public int hashCode() {
        // java.util.Objects is only available from KitKat onwards. On older versions the
        // superclass hash is used instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Objects.hash(caption, filter) : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!FlagSearchItemDefinition.class.isAssignableFrom(o.getClass())) return false;
        final FlagSearchItemDefinition other = (FlagSearchItemDefinition) o;
        // This comparison is null-safe: two null captions count as equal, and a null caption never
        // equals a non-null one. The filter check below works the same way.
        if ((this.caption == null) ? (other.caption != null) : !this.caption.equals(other.caption)) {
            return false;
        }
        if ((this.filter == null) ? (other.filter != null) : !this.filter.equals(other.filter)) {
            return false;
        }
        return true;
    }

    @Override
    public String getKey() {
        // Only the caption forms the key, so two flags with the same caption share a key.
        return caption;
    }
}
