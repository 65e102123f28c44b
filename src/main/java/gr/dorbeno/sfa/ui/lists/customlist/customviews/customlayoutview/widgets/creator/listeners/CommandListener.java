package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;

/**
 * Receives commands fired by layout widgets, with the row, widget and resolver needed to build
 * them.
 */
public interface CommandListener {

    /**
     * Handles the triggering of a {@link CustomViewCommandDefinition}.
     *
     * @param commandDefinition Command definition.
     * @param item              Associated item.
     * @param widget            Associated widget.
     * @param resolver          Variable resolver.
     */
    void onCommandTriggered(CustomViewCommandDefinition commandDefinition, CursorRow item, LayoutWidget widget, VariableResolver resolver);
}
