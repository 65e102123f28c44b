/*
 * Edits a date column of a row through a date picker. execute checks the definition and the row,
 * then opens the picker in date or date-time mode, starting from the column's current value.
 * onDatePicked writes the chosen moment back as a formatted string, flags a refresh and notifies
 * listeners. Cancelling changes nothing and notifies no one.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.datepicker.DatePickerFragment;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.Calendar;
import java.util.Date;

class EditDateValueCommand extends ListItemCommand implements DatePickerFragment.DatePickedListener {

    public static final String TAG = "editdatevalue";

    EditDateValueCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);

        if (StringExtKt.isNullOrBlank(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'column'", "'editvalue'"
                    )), true);
            return;
        }
        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    "Column '" + mCommand.column + "' was not found"), true);
            return;
        }

        // The check is case-sensitive: the type must contain lowercase "date", or the error is
        // reported.
        if (StringExtKt.isNullOrBlank(mCommand.valueType)
                || !mCommand.valueType.contains("date") ) {
            ErrorReporter.reportError(new Exception(
                    "Invalid value-type '" + mCommand.valueType + "'"), true);
            return;
        }

        // A type that contains "date" but is neither "date" nor "datetime" (ignoring case) passes
        // the check above, yet opens no picker and reports nothing.
        if (mCommand.valueType.equalsIgnoreCase("date")
                || mCommand.valueType.equalsIgnoreCase("datetime")) {
            final AppCompatActivity activity = SFA.getActivity();
            if (activity == null) {
                return;
            }
            DateTimeUtils.DateMode mode = mCommand.valueType.equalsIgnoreCase("datetime") ?
                    DateTimeUtils.DateMode.DATETIME : DateTimeUtils.DateMode.DATE;
            // A null column value starts the picker at the current time; otherwise the stored
            // string is parsed through DateTimeUtils.
            final DatePickerFragment dialog = DatePickerFragment.getInstance(mode,
                    mData.getString(mCommand.column) != null ?
                            DateTimeUtils.getDateFromFormattedString(mData.getString(mCommand.column))
                            : Calendar.getInstance().getTime()
            );
            // The date listener is attached only once the fragment signals through its ready
            // callback.
            dialog.setOnDialogFragmentReadyCallback(() -> dialog.setOnDatePickedListener(this));
            dialog.show(activity.getSupportFragmentManager());
        }
    }

    @Override
    public void onDatePicked(Date dateTime) {
        // "datetime" stores year, month, day, hours, minutes and seconds with a literal T between
        // date and time. Any other accepted type stores the date alone, dropping the time of day.
        String format = mCommand.valueType.equalsIgnoreCase("datetime") ?
                "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
        mStore.change(mData, mCommand.column, DateTimeUtils.formatDate(dateTime, format));

        mRequiresRefresh = true;
        triggerOnFinished();
    }

    @Override
    public void onCancelSelected() {

    }
}
