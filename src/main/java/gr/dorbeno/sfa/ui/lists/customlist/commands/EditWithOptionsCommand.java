/*
 * Lets the user replace a row's value by choosing from options loaded from the database. execute
 * checks the definition's required properties and that the row holds the target columns. It then
 * resolves the query against the enclosing screen's fields and reads every result row into
 * parallel display and value lists. Finally it opens a combo picker. onValuePicked writes the
 * chosen ID, and the name when a display column is set, into the row and notifies listeners.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.detailsview.initialization.ScreenFieldsHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryUtils;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.ArrayList;

class EditWithOptionsCommand extends ListItemCommand implements ComboPickerFragment.ValuePickedListener {

    public static final String TAG = "editwithoptions";

    EditWithOptionsCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);

        // Properties are checked in the order title, display column, value column, target column,
        // query; only the first missing one is reported, each with its own translated message.
        if (StringExtKt.isNullOrBlank(mCommand.title)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'title'", "'editwithoptions'"
                    )), true);
            return;
        }

        if (StringExtKt.isNullOrBlank(mCommand.queryDisplayColumn)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'queryDisplayColumn'", "'editwithoptions'"
                    )), true);
            return;
        }

        if (StringExtKt.isNullOrBlank(mCommand.queryValueColumn)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'queryValueColumn'", "'editwithoptions'"
                    )), true);
            return;
        }

        if (StringExtKt.isNullOrBlank(mCommand.targetValueColumn)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'targetValueColumn'", "'editwithoptions'"
                    )), true);
            return;
        }

        if (StringExtKt.isNullOrBlank(mCommand.query)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'query'", "'editwithoptions'"
                    )), true);
            return;
        }

        if (!mData.contains(mCommand.targetValueColumn)) {
            ErrorReporter.reportError(new Exception(
                    "Column '" + mCommand.targetValueColumn + "' was not found"), true);
            return;
        }

        // The display target is optional: null skips this check and the later display write, but a
        // named column must exist in the row.
        if (mCommand.targetDisplayColumn != null && !mData.contains(mCommand.targetDisplayColumn)) {
            ErrorReporter.reportError(new Exception(
                    "Column '" + mCommand.targetDisplayColumn + "' was not found"), true);
            return;
        }

        final AppCompatActivity activity = SFA.getActivity();
        if (activity == null) {
            return;
        }

        // The query runs inline in execute, before the picker is shown.
        MainDBHelper helper = SFA.getDBHelper();
        SQLiteDatabase database = helper.getReadableDatabase();

        final String query = getQuery();
        LogCat.log(() -> "EditWithOptions_query " + query);
        Cursor cursor = database.rawQuery(query, null);
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> displays = new ArrayList<>();
        // Both lists grow together, so index i in each describes the same result row.
        // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks either named
        // column. An empty result opens the picker with no options.
        while (cursor.moveToNext()) {
            displays.add(cursor.getString(cursor.getColumnIndexOrThrow(mCommand.queryDisplayColumn)));
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(mCommand.queryValueColumn)));
        }
        // The cursor is closed before the database and helper it reads from.
        cursor.close();
        database.close();
        helper.close();

        ComboPickerFragment.getInstance(mCommand.title, values, displays)
                .setOnValuePickedListener(this)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * setParentWidget must have run before execute, because the parent widget's view is read here.
     * Bindings are resolved against screen fields only when the view's context holds them;
     * otherwise the raw query goes straight to QueryUtils.resolveQuery.
     */
    private String getQuery() {
        String baseQuery = mCommand.query;
        View view = mParentWidget.getView();
        if (view.getContext() instanceof ScreenFieldsHolder) {
            //resolve the parent screen to get the content
            final ScreenFieldsHolder dataHolder = (ScreenFieldsHolder) view.getContext();
            final CursorRow screenFieldsData = dataHolder.getScreenFieldsData();
            baseQuery = DataBindingResolver.resolveEverything(mCommand.query, new RowColumnBrowser(screenFieldsData));
        }

        return QueryUtils.resolveQuery(baseQuery);
    }

    @Override
    public void onValuePicked(ComboItem value) {
        // A null pick ends here without a refresh or a finished notice.
        if (value == null) {
            return;
        }

        // The name goes to the display column before the ID goes to the value column, both on the
        // same row.
        if (mCommand.targetDisplayColumn != null) {
            mStore.change(mData, mCommand.targetDisplayColumn, value.getName());
        }
        mStore.change(mData, mCommand.targetValueColumn, value.getID());
        mRequiresRefresh = true;
        triggerOnFinished();
    }

}
