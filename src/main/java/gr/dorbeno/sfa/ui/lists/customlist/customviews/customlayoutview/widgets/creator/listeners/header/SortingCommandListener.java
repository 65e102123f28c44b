package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header;

/**
 * Callback for header commands that change the sort field.
 */
public interface SortingCommandListener {

    /**
     * Handle sorting changed callback.
     *
     * @param sortingField Sorting field.
     */
    String onSortingChanged(String sortingField);
}
