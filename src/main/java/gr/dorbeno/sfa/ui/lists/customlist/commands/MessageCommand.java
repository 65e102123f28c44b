/*
 * Shows a message dialog holding the text of one row column, titled by the definition's title.
 * execute reports a blank or missing column name and returns silently when the text is null or no
 * activity is available. onTextEdited writes new text into that column, flags a refresh and
 * notifies listeners; cancelling does nothing.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.texteditor.TextEditorFragment;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

class MessageCommand extends ListItemCommand implements TextEditorFragment.TextEditedListener {

    public static final String TAG = "text";
    public static final int MESSAGE_COMMAND_ID = 9200111;

    MessageCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);
        if (StringExtKt.isNullOrBlank(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'column'", "'edittext'"
                    )), true);
            return;
        }
        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    "Column '" + mCommand.column + "' was not found"), true);
            return;
        }

        final String text = mData.getString(mCommand.column);
        final AppCompatActivity activity = SFA.getActivity();
        // A null column value opens no dialog and reports no error.
        if (text == null || activity == null) {
            return;
        }

        // The dialog uses the fixed MESSAGE_COMMAND_ID and reads the column text from the row
        // again.
        GenericDialogExtensions.buildMessage(MESSAGE_COMMAND_ID, mData.getString(mCommand.column))
                .setTitle(mCommand.title)
                .show(activity);
    }

    @Override
    public void onTextEdited(String newText) {
        mStore.change(mData, mCommand.column, newText);
        mRequiresRefresh = true;
        triggerOnFinished();
    }

    @Override
    public void onTextCancel() {

    }
}
