/*
 * Saves, deletes and geotags the records behind a details screen in the local SQLite database. A
 * save first checks required values on the form and on every list tab. It then copies the form
 * values and session bindings into the data row. Next it writes each configured entity and the
 * list-tab rows in one transaction, marking each written row as changed. The list rows are deleted
 * and reinserted against the master entity's key, which is only known once the entity loop has
 * run, so entities must be written before saveListRows. The mirror-field queries supplied through
 * setMirrorFields run last in that same transaction. A separate static path takes the current
 * location and writes it to the customer site, contact address and activity rows, asking first
 * when one of them already has coordinates.
 */
package gr.dorbeno.sfa.screens.details;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.schema.data.SchemaColumn;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.list.CustomListFragment;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.detailsview.data.DetailsDatum;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorFieldQuery;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.data.DataManager;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

public class EntitiesHandler {
    /**
     * Starts as an empty list, so saveMirrorFields does nothing until setMirrorFields supplies
     * queries.
     */
    private ArrayList<MirrorFieldQuery> mirrorQueries = new ArrayList<>();

    /**
     * Stores the caller's list by reference. A null argument makes saveMirrorFields throw inside
     * insertOrUpdate, which catches it and rolls the save back.
     */
    public void setMirrorFields(ArrayList<MirrorFieldQuery> mirrorFields) {
        this.mirrorQueries = mirrorFields;
    }

    /**
     * Returns false without touching the database when form or list validation fails. Otherwise it
     * fills the data row, writes everything through insertOrUpdate and, only after a successful
     * write, opens the follow-up screen and may close the activity.
     */
    public boolean saveEntity(AppCompatActivity activity, ContextAction contextAction,
                              DataManager dataManager, DetailTabsAdapter detailTabsAdapter,
                              DetailsCommand command, Location location) {
        CursorRow dataRow = dataManager.getDataRow();
        HashMap<String, DetailsDatum> allDatumMap = detailTabsAdapter.getAllDetailsData();
        if (!checkCanSave(allDatumMap)) {
            return false;
        }

        if (!checkCanSaveRows(detailTabsAdapter, command)) {
            return false;
        }
        // Each form value goes under its own key and under every comma-separated name in
        // alterColumns. For example, key "cust.Name" with alterColumns "cont.Name,x" writes the
        // same value to three keys. The names are not trimmed, and blank ones, such as after a
        // trailing comma, are skipped.
        for (Map.Entry<String, DetailsDatum> entry : allDatumMap.entrySet()) {
            List<String> keys = new ArrayList<>();
            keys.add(entry.getKey());
            if (!StringExtKt.isNullOrBlank(entry.getValue().definition.alterColumns)) {
                keys.addAll(Arrays.asList(entry.getValue().definition.alterColumns.split(",")));
            }
            for (String k : keys) {
                if (!StringExtKt.isNullOrBlank(k)) {
                    // Empty text becomes null only for definitions marked nullWhenEmpty. Otherwise
                    // the empty string is stored as it is.
                    if (TextUtils.isEmpty(entry.getValue().value) && entry.getValue().definition.nullWhenEmpty) {
                        dataRow.put(k, null);
                    } else {
                        dataRow.put(k, entry.getValue().value);
                    }
                }
            }
        }

        // Session bindings are resolved at save time and overwrite any same-named values taken
        // from the form. ActivityHistoryId is resolved from the @newGID binding on every save.
        dataRow.put("WorkShiftId", DataBindingResolver.resolve("@workShiftId"));
        dataRow.put("CompanyId", DataBindingResolver.resolve("@CompanyId"));
        dataRow.put("CompanySiteId", DataBindingResolver.resolve("@CompanySiteId"));
        dataRow.put("WarehouseId", DataBindingResolver.resolve("@WarehouseId"));
        dataRow.put("ActivityHistoryId", DataBindingResolver.resolve("@newGID"));

        // Stored as "latitude, longitude" text, so 37.98 and 23.72 become "37.98, 23.72". Without
        // a location the column is set to null rather than keeping an earlier value.
        if (location != null) {
            //gps fields
            dataRow.put("GPSCoordination", location.getLatitude() +
                    ", " + location.getLongitude());
        } else {
            dataRow.put("GPSCoordination", null);
        }
        // insertOrUpdate reads both the bare and the alias-qualified column names through this
        // browser.
        RowColumnBrowser dataBrowser = new RowColumnBrowser(dataRow);
        try {
            // The follow-up view and closing run only when the write succeeded. True is
            // returned only when the write succeeded.
            if (insertOrUpdate(dataBrowser, command, detailTabsAdapter, location)) {
                // The openDetails parameter picks the follow-up screen. Only "contacts" and
                // "customers" open anything; any other value is ignored.
                String openDetailsView = contextAction.getParamValue("openDetails");
                if (openDetailsView != null && !openDetailsView.isEmpty()) {
                    loadCustomerDetailsView(activity, openDetailsView, allDatumMap);
                }

                checkCloseAfterSuccess(activity, contextAction);
                return true;
            }

            return false;
        } catch (Exception ex) {
            // Exceptions from the write or the follow-up steps are only printed and end in a false
            // return.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces each {{name}} with the row's string value for that name. When the value is null,
     * the quoted form '{{name}}' is replaced by a bare NULL, so "Id = '{{Id}}'" becomes "Id =
     * NULL". The loop repeats until no "{{" remains and always takes the first placeholder pair in
     * the text.
     */
    private String resolveVariables(String deleteQuery, CursorRow dataRow) {
        while (deleteQuery.contains("{{")) {
            int start = deleteQuery.indexOf("{{");
            int end = deleteQuery.indexOf("}}");
            String var = deleteQuery.substring(start + 2, end);
            String searchValue;
            String replaceValue;

            if (dataRow.getString(var) != null) {
                searchValue = "{{" + var + "}}";
                replaceValue = dataRow.getString(var);

            } else {
                searchValue = "'{{" + var + "}}'";
                replaceValue = "NULL";
            }

            deleteQuery = deleteQuery.replace(searchValue, replaceValue);
        }

        return deleteQuery;
    }

    /**
     * Returns the first column of the first row as an int. It returns 0 when the query gives no
     * row or fails; failures are reported, not thrown. The try-with-resources blocks close the
     * cursor, then the database, then the helper.
     */
    private int runWhenQuery(String query) {
        int value = 0;
        try (MainDBHelper dbHelper = SFA.getDBHelper()) {

            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try (Cursor cursor = db.rawQuery(query, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        value = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
        }

        return value;
    }

    /**
     * Runs one statement in its own transaction. On an error the transaction is ended without
     * being marked successful, so the statement's changes are rolled back and the error is only
     * reported.
     */
    private void runThenQuery(String query) {
        try (MainDBHelper dbHelper = SFA.getDBHelper()) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try {
                    db.beginTransaction();
                    db.execSQL(query);
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    ErrorReporter.reportError(ex);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Finishes the activity only when the action carries a closeOnSuccess parameter whose value
     * reads as true. A missing parameter or a null activity leaves the screen open.
     */
    private static void checkCloseAfterSuccess(AppCompatActivity activity, ContextAction contextAction) {
        PassedParamForCommand closeAction = contextAction.get("closeOnSuccess");
        if (closeAction != null && StringExtKt.getBool(closeAction.value) && activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens a details screen for the entity just saved, using the values from the form map. Each
     * branch needs the entity's id among those values and otherwise opens nothing.
     */
    private static void loadCustomerDetailsView(AppCompatActivity activity,
                                                String customerDetailView,
                                                HashMap<String, DetailsDatum> allDatumMap) {
        ArrayList<PassedParamForCommand> params = new ArrayList<>();
        // Lower-cases with the English locale so the match does not depend on the device locale;
        // "Customers" matches "customers".
        switch (customerDetailView.toLowerCase(Locale.ENGLISH)) {
            case "contacts": {
                String contactId = extractValue(allDatumMap, "cont.ContactId");
                if (contactId == null) return;
                params.add(new PassedParamForCommand("ContactId", contactId));
                CommandExecutor.executeCommand(activity, "anew/contacts/details.vwd", params);
            }
                break;
            // The customer screen gets the customer id twice, as CustomerId and as entityID,
            // together with fixed lockCustomer, showCode and entryKind values. The remaining
            // parameters are null when their fields are not on the form.
            case "customers":
                String customerId = extractValue(allDatumMap, "cust.CustomerId");
                if (customerId == null) return;
                String customerName = extractValue(allDatumMap, "cust.Name");
                String paymentTermId = extractValue(allDatumMap, "cust.PaymentTermId");
                String contactId = extractValue(allDatumMap, "cont.ContactId");
                String companyId = extractValue(allDatumMap, "cust.CompanyId");
                String categoryId = extractValue(allDatumMap, "cust.CategoryId");
                params.add(new PassedParamForCommand("CustomerId", customerId));
                params.add(new PassedParamForCommand("lockCustomer", "true"));
                params.add(new PassedParamForCommand("paymentID", paymentTermId));
                params.add(new PassedParamForCommand("showCode", "false"));
                params.add(new PassedParamForCommand("entityID", customerId));
                params.add(new PassedParamForCommand("entryKind", "1"));
                params.add(new PassedParamForCommand("customerName", customerName));
                params.add(new PassedParamForCommand("ContactId", contactId));
                params.add(new PassedParamForCommand("CompanyId", companyId));
                params.add(new PassedParamForCommand("CategoryId", categoryId));
                CommandExecutor.executeCommand(activity, "anew/customers/details.vwd", params);
        }
    }

    /**
     * Looks the value up by the alias-qualified key used in the datum map, for example
     * "cust.Name". A missing entry and an entry with a null value both give null.
     */
    private static String extractValue(HashMap<String, DetailsDatum> allDatumMap, String key) {
        DetailsDatum datum = allDatumMap.get(key);
        if (datum == null) return null;

        return datum.value;
    }


    /**
     * Writes all entities, the list rows and the mirror fields on one connection inside one
     * transaction. The finally block marks the transaction successful only while commit is still
     * true, so any early false return or exception discards every write made in this call. The
     * database and the helper are closed on every path.
     */
    private boolean insertOrUpdate(RowColumnBrowser data, DetailsCommand command, DetailTabsAdapter adapter, Location location) {
        MainDBHelper dbHelper = SFA.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        // cleared when the save stops early, so the transaction is rolled back
        boolean commit = true;

        try {
            String keyColumn = null;
            String keyValue = null;
            // The master entity is matched by reference inside the loop to capture the key that
            // the list rows are saved against.
            ViewEntity masterEntity = command.entity.getMainEntity();

            // Entities are written in the order command.entity yields them.
            for (ViewEntity entity : command.entity) {
                // skip
                if (entity.ignoreOnSave) {
                    continue;
                }
                // The condition is evaluated against the whole data row. A result that does not
                // read as true skips this entity without failing the save.
                if (entity.saveCondition != null) {
                    String saveCondition = entity.saveCondition.evaluate(data.getCursorRow());
                    if (!StringExtKt.getBool(saveCondition)) {
                        //entity was not inserted/updated because it did not meet the save condition
                        continue;
                    }
                }

                ViewEntity.QueryInfo queryInfo = entity.getQueryInfo();
                String query = entity.getInsertQuery();

                // An entity without an insert query aborts the whole save and rolls back the
                // entities already written in this call.
                if (query == null) {
                    commit = false;
                    return false;
                }

                // The parameters line up by position with the table's column list, which is what
                // lets the key value be picked out by index below.
                String[] params = getQueryParams(data, entity, queryInfo);
                db.execSQL(query, params);
                // For the master entity, the key value is the parameter at the key column's
                // position; key column "CustomerId" at index 0 gives params[0]. It stays null when
                // the master entity is skipped or the column is not found.
                if (entity == masterEntity) {
                    keyColumn = queryInfo.keyColumn;
                    if (queryInfo.table.getColumns() != null) {
                        for (int i = 0; i < queryInfo.table.getColumns().size(); i++) {
                            if (keyColumn.equalsIgnoreCase(queryInfo.table.getColumns().get(i).name)) {
                                keyValue = params[i];
                                break;
                            }
                        }
                    }
                }
                LogCat.log(() -> "save entity " + query + "\n" + Arrays.toString(params));
                // mark record status
                CursorRow row = new CursorRow();
                // strip the entity alias from the column names
                for (Map.Entry<String, Object> column : data.getRowData().entrySet()) {
                    String key = column.getKey();

                    if (!TextUtils.isEmpty(entity.alias) && (column.getKey()).startsWith(entity.alias + ".")) {
                        key = (column.getKey()).substring((column.getKey()).indexOf(".") + 1);
                    }
                    row.put(key, column.getValue());
                }
                RowColumnBrowser rows = new RowColumnBrowser(row);
                // The record-status mark and the location update use the transaction's database,
                // so they roll back together with the entity write.
                RecordStatusHandler.markAsChanged(queryInfo.table.name, rows, db);
                updateLocation(db, queryInfo, entity, data, location);
            }

            // Runs after the loop because it needs the master key found there. The mirror queries
            // run last.
            saveListRows(db, keyColumn, keyValue, adapter);
            saveMirrorFields(db);

            return true;
        } catch (Exception e) {
            ErrorReporter.reportError(e);
            commit = false;
            return false;
        } finally {
            if (commit) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Each mirror query runs on the transaction's database, so an exception here rolls back the
     * whole save.
     */
    private void saveMirrorFields(SQLiteDatabase db) {
        for (MirrorFieldQuery mirrorField : mirrorQueries) {
            mirrorField.execute(db);
        }
    }

    /**
     * Checks only the tabs that are CustomListFragment. Every stored item must have a non-empty
     * value for each column of the list table that does not allow null. The first item that fails
     * stops the check with a message giving its row number and the missing column names. When an
     * item has both Start and Finish, the start must not be later than the finish; equal times
     * pass because after() is strict.
     */
    private static boolean checkCanSaveRows(DetailTabsAdapter detailTabsAdapter, DetailsCommand command) {
        for (int z = 0; z < detailTabsAdapter.getCount(); z++) {
            Fragment rowsFragment = detailTabsAdapter.getItem(z);

            if (rowsFragment instanceof CustomListFragment) {
                CustomListFragment listFragment = ((CustomListFragment) rowsFragment);
                ListCommand listCommand = listFragment.getListHandler().getListCommand();
                Store itemListStore = listFragment.getListHandler().getAdapter().getStore();
                List<SchemaColumn> tableColumns = listCommand.entity.getQueryInfo().table.getColumns();
                // Created once per tab, but the check returns at the first item that adds a name,
                // so the message only ever lists that one item's columns.
                StringBuilder missingRequiredFields = new StringBuilder();
                for (StoreItem item : itemListStore.getStoredItems(true)) {
                    for (SchemaColumn s : tableColumns) {
                        if (!s.allowNull) {
                            String val = item.getData().getString(s.name);
                            if (val == null || val.isEmpty()) {
                                if (missingRequiredFields.length() > 0) {
                                    missingRequiredFields.append(", ");
                                }
                                missingRequiredFields.append(s.name);
                            }
                        }
                    }
                    if (missingRequiredFields.length() > 0) {
                        // The row number is the item's position plus one, so the first stored item
                        // is reported as row 1.
                        String text = "Η γραμμή " + (itemListStore.getStoredItems(true).indexOf(item) + 1) + " έχει υποχρεωτικά πεδία χωρίς τιμές:";
                        ErrorReporter.showMessage(Localization.INSTANCE.translate(text) + "\n" + missingRequiredFields);
                        return false;
                    }
                    String start = item.getData().getString("Start");
                    String finish = item.getData().getString("Finish");
                    if (start != null && finish != null) {
                        Date startDate = DateTimeUtils.getDateFromText(start);
                        Date finishDate = DateTimeUtils.getDateFromText(finish);
                        if (startDate.after(finishDate)) {
                            ErrorReporter.showMessage(Localization.INSTANCE.translate("Η ώρα έναρξης πρέπει να είναι πριν την ώρα λήξης"));
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * A datum counts as missing when its definition is marked required and its value is null or
     * blank; datums without a definition are ignored. Captions are de-duplicated, so two fields
     * with the same caption count once in the total shown.
     */
    private static boolean checkCanSave(HashMap<String, DetailsDatum> datumMap) {
        //check if we can save
        ArrayList<String> missingRequiredFields = new ArrayList<>();
        for (Map.Entry<String, DetailsDatum> entry : datumMap.entrySet()) {
            DetailsDatum datum = entry.getValue();
            if (datum.definition == null) {
                continue;
            }
            if (datum.definition.isRequired && StringExtKt.isNullOrBlank(datum.value)) {
                if (!missingRequiredFields.contains(datum.caption)) {
                    missingRequiredFields.add(datum.caption);
                }
            }
        }

        if (!missingRequiredFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : missingRequiredFields) {
                sb.append(s);
                sb.append(", ");
            }
            // Removes the ", " left after the last caption, turning "Name, Phone, " into "Name,
            // Phone". The list is non-empty here, so the builder holds at least those two
            // characters.
            sb = sb.replace(sb.length() - 2, sb.length(), "");
            // The message starts with the count, for example "2" followed by the translated text
            // and the caption list on a new line.
            ErrorReporter.showMessage(missingRequiredFields.size() + Localization.INSTANCE.translate(" υποχρεωτικά πεδία δεν έχουν συμπληρωθεί!") + "\n" + sb);
            return false;
        }

        return true;
    }

    /**
     * Does nothing without a location, when saveLocation is blank, or when it is a false boolean.
     * When saveLocation is true, the row with the entity's key is updated. Any other text is added
     * as an extra SQL condition on that update. Only tables whose schema has latitude and
     * longitude columns are touched. Errors are printed and do not stop the save.
     */
    static void updateLocation(SQLiteDatabase db, ViewEntity.QueryInfo queryInfo, ViewEntity entity, RowColumnBrowser data, Location location) {
        if (location == null) {
            return;
        }

        try {
            // Prefers the alias-qualified key column, such as "cust.CustomerId", and falls back to
            // the bare "CustomerId" when the row lacks it.
            String fullKeyName = (StringExtKt.isNullOrBlank(entity.alias) ? "" : entity.alias + ".") + queryInfo.keyColumn;
            String keyValue = data.getData(data.containsColumn(fullKeyName) ? fullKeyName : queryInfo.keyColumn);

            if (StringExtKt.isNullOrBlank(entity.saveLocation) || (StringExtKt.isBool(entity.saveLocation) && !StringExtKt.getBool(entity.saveLocation))) {
                return;
            }

            SchemaColumn latitudeColumn = queryInfo.table.getColumn("latitude");
            SchemaColumn longitudeColumn = queryInfo.table.getColumn("longitude");
            if (latitudeColumn != null && longitudeColumn != null) {
                StringBuilder query = new StringBuilder();
                // coalesce keeps the stored coordinate when the bound value is null. The table and
                // column names are quoted into the text, while the coordinates and the key are
                // bound.
                query.append("update \"")
                        .append(queryInfo.table.name).append("\" set ")
                        .append("\"").append(latitudeColumn.name).append("\" = coalesce(?,\"").append(latitudeColumn.name).append("\") ,")
                        .append("\"").append(longitudeColumn.name).append("\" = coalesce(?,\"").append(longitudeColumn.name).append("\") ")
                        .append(" where \"").append(queryInfo.keyColumn).append("\" = ? ");
                // saveLocation "Latitude is null" is not a boolean, so the statement ends with "=
                // ? and (Latitude is null)" and only rows still without a latitude are updated.
                if (!StringExtKt.isBool(entity.saveLocation)) {
                    query.append(" and (").append(entity.saveLocation).append(")");
                }

                db.execSQL(query.toString(),
                        new Object[]{
                                location.getLatitude(),
                                location.getLongitude(),
                                keyValue
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one string per table column, in schema order, for binding to the entity's insert
     * query. A column missing from the row takes its default binding when one is set, or null when
     * the column allows null. Every other column resolves "{{alias.column}}" against the row; for
     * example, alias "cust" and column "Name" resolve "{{cust.Name}}".
     */
    static String[] getQueryParams(RowColumnBrowser data, ViewEntity entity, ViewEntity.QueryInfo queryInfo) {
        String[] params = new String[queryInfo.table.getColumns().size()];
        for (int i = 0; i < queryInfo.table.getColumns().size(); i++) {
            String placeHolder = "";
            SchemaColumn column = queryInfo.table.getColumns().get(i);
            String columnName = column.name;

            String fullName = (StringExtKt.isNullOrBlank(entity.alias) ? "" : entity.alias + ".") + columnName;
            String bindingExpression = "{{" + fullName + "}}";
            if (!StringExtKt.isNullOrBlank(bindingExpression)) {
                placeHolder = bindingExpression;
            }

            // The default binding is resolved without the row, so it cannot refer to form values.
            if (!data.containsColumn(fullName) && column.defaultValue != null && !column.defaultValue.isEmpty()) {
                params[i] = DataBindingResolver.resolve(column.defaultValue);
            } else if (!data.containsColumn(fullName) && column.allowNull) {
                params[i] = null;
            } else {
                String s = DataBindingResolver.resolve(placeHolder, data);
                if (s != null) {
                    params[i] = s;
                } else {
                    params[i] = DataBindingResolver.resolve(placeHolder, data);
                }
            }
        }

        return params;
    }

    /**
     * For each list tab, deletes the list table's rows whose key column equals the master key,
     * when the table has that column. It then inserts every row of the tab's current cursor. Rows
     * are therefore replaced as a whole set: a row no longer in the cursor is not reinserted.
     */
    static void saveListRows(SQLiteDatabase db, String keyColumn, String keyValue, DetailTabsAdapter detailTabsAdapter) {
        for (int i = 0; i < detailTabsAdapter.getCount(); i++) {

            Fragment f = detailTabsAdapter.getItem(i);
            if (f instanceof CustomListFragment) {
                CustomListFragment listFragment = ((CustomListFragment) f);
                Store alteredItemsStore = listFragment.getListHandler().getAdapter().getStore();
                // The entity is built from the list command's path, and its insert query and table
                // are used for every row of this tab.
                ViewEntity entity = new ViewEntity(listFragment.getListHandler().getListCommand().entity.path);
                ViewEntity.QueryInfo queryInfo = entity.getQueryInfo();

                for (SchemaColumn c : queryInfo.table.getColumns()) {
                    if (c.name.equalsIgnoreCase(keyColumn)) {
                        // The table name and key column are put into the text in backticks, while
                        // the key value is bound.
                        db.execSQL("DELETE FROM `" + queryInfo.table.name + "` WHERE `" + keyColumn + "` = ?", new Object[]{keyValue});
                    }
                }

                String query = entity.getInsertQuery();

                // The empty check comes before moveToFirst so the do/while only runs on a cursor
                // that has a first row. The cursor is not closed here.
                Cursor cursor = listFragment.getListHandler().getAdapter().getCurrentCursor();
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    do {
                        CursorRow row = CursorUtils.getRow(cursor);
                        if (row != null) {
                            // An edited copy from the store replaces the cursor row, so the insert
                            // uses the values changed in the list.
                            if (alteredItemsStore.containsItem(row)) {
                                row = alteredItemsStore.getItemFromData(row).getWritableDataCopy();
                            }
                            RowColumnBrowser rowColumnBrowser = new RowColumnBrowser(row);
                            String params[] = getQueryParams(rowColumnBrowser, entity, queryInfo);
                            db.execSQL(query, params);
                            RecordStatusHandler.markAsChanged(queryInfo.table.name, rowColumnBrowser, db);
                            LogCat.log(() -> "save entity list row " + query + " \n " + Arrays.toString(params));
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
    }

    /**
     * Requests the current location asynchronously, and all of the work runs in the callback. The
     * callback first shows a message and stops when the GPS provider is off or no location
     * arrived. It then reads the customer site, contact address and activity ids from the
     * alias-stripped row and loads their stored coordinates. When neither the activity nor the
     * contact address has coordinates, it writes the new ones to all three tables at once;
     * otherwise it asks first.
     */
    public static void updateGpsCoordinationCommand(final Application application, final DataManager dataManager) {
        SFAApplication.getLocation((location, error) -> {
            String contactAddressIdAlias = "ContactAddressId";
            String customerSiteIdAlias = "CustomerSiteId";
            String contactAddress = null, customerSite = null;
            String contactAddressLatitude = null, contactAddressLongitude = null;
            String activityLatitude = null, activityLongitude = null;
            final double latitude;
            final double longitude;
            MainDBHelper dbHelper = SFA.getDBHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            try {
                // Called before the null check, so a null location is passed on as well.
                DataBindingResolver.updateLastLocation(location);
                LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
                // The provider check comes first, so a disabled GPS provider shows its message
                // even when a location was delivered.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(application, Localization.INSTANCE.translate("Παρακαλώ ενεργοποιήστε την τοποθεσία σας"), Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                } else if (location == null) {
                    Toast.makeText(application, Localization.INSTANCE.translate("Δεν υπάρχει διαθέσιμη γεωγραφική τοποθεσία"), Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                } else {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    LogCat.log(() -> "GPSUPDATE" + " Current location: " + latitude + " " + longitude);
                }
                CursorRow data = getDataRowWithoutAlias(dataManager.getDataRow());
                if (data.getString(contactAddressIdAlias) != null) {
                    contactAddress = data.getString(contactAddressIdAlias);
                } else {
                    contactAddressIdAlias = "a.ContactAddressId";
                    contactAddress = data.getString(contactAddressIdAlias);
                }
                if (data.getString(customerSiteIdAlias) != null) {
                    customerSite = data.getString(customerSiteIdAlias);
                } else {
                    customerSiteIdAlias = "a.CustomerSiteId";
                    customerSite = data.getString(customerSiteIdAlias);
                }
                String activity = data.getString("ActivityId");
                String finalContactAddress = contactAddress;
                String finalCustomerSite = customerSite;
                LogCat.log(() -> "GPSUPDATE ContactAddress: " + finalContactAddress + " --- CustomerSite: " + finalCustomerSite + " --- ActivityId: " + activity);

                if (contactAddress != null) {
                    String contactAddressSql = "SELECT ca.Latitude,ca.Longitude\n" +
                            "       FROM ContactAddresses ca\n" +
                            "       WHERE ca.ContactAddressId = ?";
                    Cursor contactAddressCursor = db.rawQuery(contactAddressSql, new String[]{contactAddress});
                    int latitudeIndex = contactAddressCursor.getColumnIndex("Latitude");
                    int longitudeIndex = contactAddressCursor.getColumnIndex("Longitude");
                    // If several rows match, the coordinates of the last one are kept. No matching
                    // row leaves them null.
                    while (contactAddressCursor.moveToNext()) {
                        contactAddressLatitude = contactAddressCursor.getString(latitudeIndex);
                        contactAddressLongitude = contactAddressCursor.getString(longitudeIndex);
                    }

                    String finalContactAddressLatitude = contactAddressLatitude;
                    String finalContactAddressLongitude = contactAddressLongitude;
                    LogCat.log(() -> "GPSUPDATE" + " contactAddress has location: " + finalContactAddressLatitude + " " + finalContactAddressLongitude);
                    contactAddressCursor.close();
                }
                if (customerSite != null) {
                    String customerSiteSql = "SELECT cs.Latitude,cs.Longitude\n" +
                            "       FROM CustomerSites cs\n" +
                            "       WHERE cs.CustomerSiteId = ?";
                    Cursor customerSiteCursor = db.rawQuery(customerSiteSql, new String[]{customerSite});
                    int latitudeIndex = customerSiteCursor.getColumnIndex("Latitude");
                    int longitudeIndex = customerSiteCursor.getColumnIndex("Longitude");
                    String customerSiteLatitude = null;
                    String customerSiteLongitude = null;
                    while (customerSiteCursor.moveToNext()) {
                        customerSiteLatitude = customerSiteCursor.getString(latitudeIndex);
                        customerSiteLongitude = customerSiteCursor.getString(longitudeIndex);
                    }

                    String finalCustomerSiteLatitude = customerSiteLatitude;
                    String finalCustomerSiteLongitude = customerSiteLongitude;
                    LogCat.log(() -> "GPSUPDATE" + " customerSite has location: " + finalCustomerSiteLatitude + " " + finalCustomerSiteLongitude);
                    customerSiteCursor.close();
                }
                if (activity != null) {
                    String activitySql = "SELECT Latitude, Longitude\n" +
                            "       FROM Activities \n" +
                            "       WHERE ActivityId = ?";
                    Cursor activityCursor = db.rawQuery(activitySql, new String[]{activity});
                    int latitudeIndex = activityCursor.getColumnIndex("Latitude");
                    int longitudeIndex = activityCursor.getColumnIndex("Longitude");
                    while (activityCursor.moveToNext()) {
                        activityLatitude = activityCursor.getString(latitudeIndex);
                        activityLongitude = activityCursor.getString(longitudeIndex);
                    }

                    String finalActivityLatitude = activityLatitude;
                    String finalActivityLongitude = activityLongitude;
                    LogCat.log(() -> "GPSUPDATE" + " Activity has location: " + finalActivityLatitude + " " + finalActivityLongitude);
                    activityCursor.close();

                }
                // The coordinates are concatenated into the SQL as numbers and only the ids are
                // bound; 37.98 and 23.72 give "set Latitude = 37.98, Longitude = 23.72".
                String customerSiteLoc = "update CustomerSites \n" +
                        "set Latitude = " + latitude + ", Longitude = " + longitude + " \n" +
                        "where CustomerSiteId = ?";

                String contactAddressLoc = "update ContactAddresses \n" +
                        "set Latitude = " + latitude + " ,Longitude = " + longitude + " \n" +
                        "where ContactAddressId = ?";

                String activityLoc = "update Activities \n" +
                        "set Latitude = " + latitude + " ,Longitude = " + longitude + " \n" +
                        "where ActivityId = ?";
                // the customer site coordinates are only logged; the prompt depends on the contact address and activity
                if (activityLatitude == null && activityLongitude == null
                        && contactAddressLatitude == null && contactAddressLongitude == null) {
                    // All three updates run even when an id is null. A null bound to "=" matches
                    // no row, so that table is left unchanged.
                    db.execSQL(customerSiteLoc, new Object[]{finalCustomerSite});
                    db.execSQL(contactAddressLoc, new Object[]{finalContactAddress});
                    db.execSQL(activityLoc, new Object[]{activity});

                    Toast.makeText(application, Localization.INSTANCE.translate("Η θέση ενημερώθηκε"), Toast.LENGTH_SHORT).show();
                    LogCat.log(() -> "GPSUPDATE" + " new location saved: " + latitude + " " + longitude);

                    //record status here
                    RowColumnBrowser rowColumnBrowser = new RowColumnBrowser(data);
                    RecordStatusHandler.markAsChanged("CustomerSites", rowColumnBrowser, db);
                    RecordStatusHandler.markAsChanged("ContactAddresses", rowColumnBrowser, db);
                    RecordStatusHandler.markAsChanged("Activities", rowColumnBrowser, db);

                    // The database is closed here only on the direct-write branch. On the dialog
                    // branch the open database and helper are passed to the listener.
                    db.close();
                    dbHelper.close();
                } else {
                    // The dialog cannot be dismissed from outside, so only its two buttons close
                    // it. Cancel writes nothing.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SFA.getActivity());
                    alertDialog.setMessage(Localization.INSTANCE.translate("Θέλετε να αποθηκεύσετε τη νέα τοποθεσία;"));
                    alertDialog.setPositiveButton("OK", new UpdateGpsCoordinationClickListener(db, finalCustomerSite,
                            finalContactAddress, activity, application, latitude, longitude, data, dbHelper));
                    alertDialog.setNegativeButton(Localization.INSTANCE.translate("Ακύρωση"), (dialog, which) -> dialog.dismiss());
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                db.close();
                dbHelper.close();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Keeps the part of each key after its first dot, so "a.ContactAddressId" becomes
     * "ContactAddressId" and "x.y.z" becomes "y". When two keys strip to the same name, the one
     * iterated later wins.
     */
    private static CursorRow getDataRowWithoutAlias(CursorRow dataRow) {
        CursorRow row = new CursorRow();

        for (String k : dataRow.getData().keySet()) {
            String key = k;

            if (k.contains(".")) {
                final String[] split = k.split("\\.");
                key = split[1];
            }

            row.put(key, dataRow.get(k));
        }
        return row;
    }

    /**
     * Deletes the main entity's row by its key, without a transaction, on a helper created from
     * the activity. It returns false with a reported error when no key value is found or the
     * delete throws, and checks closeOnSuccess only after a successful delete.
     */
    public static boolean deleteEntity(AppCompatActivity appCompatActivity,
                                       ContextAction contextAction,
                                       DetailsCommand detailsCommand,
                                       DataManager dataManager) {
        ViewEntity.QueryInfo info = detailsCommand.entity.getMainEntity().getQueryInfo();
        try {
            CursorRow row = dataManager.getDataRow();
            String idValue = row.getString(info.keyColumn);
            // With key column "CustomerId" and alias "cust", the bare "CustomerId" is tried first
            // and "cust.CustomerId" second.
            if (idValue == null) {
                idValue = row.getString(detailsCommand.entity.getMainEntity().alias + "." + info.keyColumn);
            }
            if (idValue == null) {
                ErrorReporter.reportError("Deletion failed");
                return false;
            }

            MainDBHelper dbHelper = new MainDBHelper(appCompatActivity);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The table and key column names are placed into the text as they are, while the id is
            // bound.
            String deleteQuery = "delete from " + info.table.name + " where " + info.keyColumn + "=?";
            db.execSQL(deleteQuery, new String[]{idValue});
            db.close();
            dbHelper.close();

            checkCloseAfterSuccess(appCompatActivity, contextAction);

            return true;
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
        }

        return false;
    }
}
