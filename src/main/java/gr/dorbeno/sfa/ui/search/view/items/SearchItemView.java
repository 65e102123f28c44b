/*
 * Base for the search item views. It holds the owning search view that items notify of filter
 * changes, and it fixes the string-based get, set and clear contract they implement.
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.widget.RelativeLayout;

import gr.dorbeno.sfa.ui.search.view.CustomSearchView;

public abstract class SearchItemView extends RelativeLayout {

    protected final CustomSearchView mParent;

    public SearchItemView(Context context, CustomSearchView parent) {
        super(context);
        mParent = parent;
    }

    public abstract String getCurrentValue();

    public abstract void setValue(String value);

    public abstract void clearValue();
}
