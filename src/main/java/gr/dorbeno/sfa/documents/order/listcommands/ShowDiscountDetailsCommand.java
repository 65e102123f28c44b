/*
 * List command that shows the per-line discounts of the selected order line in a message dialog.
 * It acts only for an OrderStore and a row with a positive TotalDiscountValue. It finds the
 * matching OrderStoreItem, writes one text line per discount detail and shows them in an alert on
 * the current activity, then clears the refresh flag.
 */
package gr.dorbeno.sfa.documents.order.listcommands;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

public class ShowDiscountDetailsCommand extends ListItemCommand
{
	public static final String TAG = "showdiscountdetails";
	private final Context context;

	public ShowDiscountDetailsCommand(CustomViewCommandDefinition commandDefinition, Context context)
	{
		super(commandDefinition);
		this.context = context;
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

		// Rows with a zero or negative total discount show nothing.
		if (data.getDouble("TotalDiscountValue") > 0)
		{
			StringBuilder discountsString = new StringBuilder();
			OrderStoreItem orderStoreItem = orderStore.getOrderItemFromData(data);
			for (LineDiscountDetails discountDetail : orderStoreItem.getLineDiscountData().getDiscountDetails().values())
			{
				// Each detail adds the translated type name, its percentage followed by "% - ",
				// its value, and then a newline and a space.
				discountsString.append(Localization.INSTANCE.translate(DiscountType.fromInt(discountDetail.getDiscountTypeId()).getDescription()));
				discountsString.append(": ");
				discountsString.append(discountDetail.getDiscountPercent());
				discountsString.append("% - ");
				discountsString.append(discountDetail.getDiscountValue());
				discountsString.append("\n ");
			}

			// Skips the dialog when the item has no discount details.
			if (!TextUtils.isEmpty(discountsString.toString()))
			{
				AppCompatActivity activity = SFA.getActivity();
				// With no current activity there is nothing to show the dialog on, and this return
				// also skips resetting the refresh flag.
				if (activity == null)
					return;

				new AlertDialog.Builder(activity)
						.setTitle(Localization.INSTANCE.translate("Εκπτώσεις"))
						.setMessage(discountsString.toString())
						.setPositiveButton("OK", (dialog, i) -> {
						})
						.create()
						.show();
			}
		}
		// Showing details changes no data, so no list refresh is requested.
		mRequiresRefresh = false;
	}
}
