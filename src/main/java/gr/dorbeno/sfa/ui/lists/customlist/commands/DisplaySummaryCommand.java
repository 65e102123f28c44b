/*
 * Only records the row and store through the base execute; no refresh is flagged and no listener
 * is notified.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.store.Store;

public class DisplaySummaryCommand extends ListItemCommand {

    public static final String TAG = "displaysummary";

    public DisplaySummaryCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);
    }
}
