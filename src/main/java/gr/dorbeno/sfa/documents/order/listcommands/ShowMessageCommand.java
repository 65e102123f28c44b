/*
 * List command that fills the command's message template from the selected row's columns and shows
 * the result in an alert dialog; an empty result shows nothing, and no list refresh is requested.
 */
package gr.dorbeno.sfa.documents.order.listcommands;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.store.Store;

public class ShowMessageCommand extends ListItemCommand
{
	public static final String TAG = "showmessage";

	public ShowMessageCommand(CustomViewCommandDefinition commandDefinition)
	{
		super(commandDefinition);
	}

	@Override
	public void execute(CursorRow data, Store store)
	{
		super.execute(data, store);

		// Bindings in mCommand.message are resolved against this row's columns through a
		// RowColumnBrowser.
		String resolved = DataBindingResolver.resolve(mCommand.message, new RowColumnBrowser(data));

		// Nothing is shown when the resolved text is null or empty.
		if (!TextUtils.isEmpty(resolved))
		{
			AppCompatActivity activity = SFA.getActivity();
			// Returns without a dialog when no activity is current, which also skips clearing the
			// refresh flag.
			if (activity == null)
				return;

			// The title uses the same translation key as the discount details dialog.
			new AlertDialog.Builder(activity)
					.setTitle(Localization.INSTANCE.translate("Εκπτώσεις"))
					.setMessage(resolved)
					.setPositiveButton("OK", (dialog, i) -> {
					})
					.create()
					.show();
		}
		mRequiresRefresh = false;
	}
}
