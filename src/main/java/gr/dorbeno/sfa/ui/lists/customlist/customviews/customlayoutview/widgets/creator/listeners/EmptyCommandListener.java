/*
 * Command listener whose trigger handler does nothing, so no command is created or executed for
 * widgets wired to it.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;

public class EmptyCommandListener implements CommandListener {

    /**
     * The definition, row, widget and resolver are all ignored.
     */
    @Override
    public void onCommandTriggered(CustomViewCommandDefinition commandDefinition, CursorRow item, LayoutWidget widget, VariableResolver resolver) {
        // Stub
    }
}
