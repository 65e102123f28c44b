/*
 * Removes the row from the store, flags a refresh and sends listeners only a finished notice, with
 * no item-removed notice.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.store.Store;

class ClearDataCommand extends ListItemCommand {

    public static final String TAG = "clear";

    public ClearDataCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);
        store.deleteItem(data);
        mRequiresRefresh = true;
        triggerOnFinished();
    }
}
