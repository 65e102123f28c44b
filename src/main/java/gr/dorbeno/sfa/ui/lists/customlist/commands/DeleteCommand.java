/*
 * Tells listeners the row is removed and that the command finished, flags a refresh, and deletes
 * the row from the store only afterwards.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.store.Store;

class DeleteCommand extends ListItemCommand {

    public static final String TAG = "delete";

    DeleteCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);
        mRequiresRefresh = true;
        triggerOnItemRemoved(data);
        triggerOnFinished();
        // Deletion comes last, so listeners handle the row while the store still holds it.
        store.deleteItem(mData);
    }
}
