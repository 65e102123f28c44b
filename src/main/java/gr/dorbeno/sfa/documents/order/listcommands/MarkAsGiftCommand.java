/*
 * List command that toggles an order line between gift and normal by writing LineType and
 * DiscAllowed through the store, then asks the list to refresh.
 */
package gr.dorbeno.sfa.documents.order.listcommands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

public class MarkAsGiftCommand extends ListItemCommand
{
	public static final String TAG = "mark_as_gift";

	public MarkAsGiftCommand(CustomViewCommandDefinition commandDefinition)
	{
		super(commandDefinition);
	}

	@Override
	public void execute(CursorRow data, Store store)
	{

		super.execute(data, store);

		// Only an OrderStore is accepted; any other store is reported and the row is left
		// unchanged.
		if (!(store instanceof OrderStore))
		{
			ErrorReporter.reportError("OrderStore is required in this command");
			return;
		}

		boolean isDiscountAllowed = "1".equals(mData.getString("OrgDiscAllowed", "0"));
		int discountAllowed = 0;
		int lineType = 2;
		// A line whose LineType is missing or not "2" becomes a gift (type 2) with discounts off.
		// A gift line goes back to type 1, with DiscAllowed 1 only when OrgDiscAllowed is "1".
		if ((mData.get("LineType") == null) || (!mData.getString("LineType").equals("2")))
		{
			lineType = 2;
		} else
		{
			lineType = 1;
			if (isDiscountAllowed)
			{
				discountAllowed = 1;
			}
		}
		mStore.change(mData, "LineType", lineType);
		mStore.change(mData, "DiscAllowed", discountAllowed);

		// Marks the list for refresh, then signals completion.
		mRequiresRefresh = true;
		triggerOnFinished();
	}
}
