/*
 * Shows a short toast reading "test" when run. It never calls triggerOnFinished, so anything
 * waiting on that callback is not notified.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import android.widget.Toast;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.store.Store;

class TestCommand extends ListItemCommand {

    public static final String TAG = "test";

    public TestCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);
        SFA.showToast("test", Toast.LENGTH_SHORT);
    }
}
