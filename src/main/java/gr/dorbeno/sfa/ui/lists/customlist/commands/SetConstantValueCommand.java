/*
 * Writes the command's constant value into the configured column of the row in the store,
 * optionally also as the item quantity, then requests a refresh and finishes.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.store.Store;

class SetConstantValueCommand extends ListItemCommand {
    public static final String TAG = "set_value_from_keyboard";

    public SetConstantValueCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);
        sfaDocItems.change(mData, mCommand.column, mCommand.constValue);

        if (mCommand.applyToStoreQty) {
            // The same constant is converted to a float through floatFromObject for the quantity.
            sfaDocItems.setQuantity(mData, NumberExtKt.floatFromObject(mCommand.constValue));
        }

        mRequiresRefresh = true;
        triggerOnFinished();
    }
}
