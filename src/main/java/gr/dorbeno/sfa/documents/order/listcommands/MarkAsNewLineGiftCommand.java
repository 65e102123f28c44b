/*
 * List command that adds a gift copy of the selected order line instead of changing the line
 * itself. The copy gets fresh ids, line type 2, discounts turned off and a flag marking it as
 * already calculated. It is then added to the store and announced to listeners.
 */
package gr.dorbeno.sfa.documents.order.listcommands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.UUID;

public class MarkAsNewLineGiftCommand extends ListItemCommand
{
	public static final String TAG = "mark_as_new_line_gift";

	public MarkAsNewLineGiftCommand(CustomViewCommandDefinition commandDefinition)
	{
		super(commandDefinition);
	}

	@Override
	public void execute(CursorRow data, Store store)
	{
		super.execute(data, store);

		if (!(store instanceof OrderStore))
		{
			ErrorReporter.reportError("OrderStore is required in this command");
			return;
		}

		OrderStore orderStore = (OrderStore) store;

		try {
			// Works on a copy so the original line keeps its values.
			CursorRow copy = data.copy();
			// Two new random UUIDs give the copy its own line ids, so it does not share ids with
			// the source row.
			copy.put("DocumentLineId", UUID.randomUUID().toString());
			copy.put("linegid", UUID.randomUUID().toString());
			copy.put("LineType", Integer.valueOf(2));
			copy.put("ItemId", copy.getString("ItemId"));
			copy.put("DiscAllowed", "0");
			copy.put("ItemAlreadyCalculated", "1");

			store.addItem(copy, false);

			mRequiresRefresh = true;
			triggerOnItemAdded(copy);

			// After the item-added trigger, listeners get a CHANGE notice carrying the copy's
			// store data.
			orderStore.notifyListeners(ChangeType.CHANGE, copy.getStoreItemData());

		} catch (Exception e) {
			ErrorReporter.reportError(e);
		} finally {
			// Runs whether adding the copy succeeds or throws, so the caller still gets its finish
			// signal.
			triggerOnFinished();
		}
	}
}
