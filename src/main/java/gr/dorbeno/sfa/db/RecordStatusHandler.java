/*
 * Works out and writes the RecordStatus column of a changed row. Each entry point builds a fresh
 * schema tree and looks up the entity and its parent. When both map to the same table, the row's
 * own key picks the record. Otherwise the row's ownField value picks the parent record, and the
 * parent's status is updated instead. calculateStatus reads the current status and getNewStatusFor
 * maps it to the next one. markAsChangedQuery only returns the UPDATE text, while markAsChanged
 * and setStatus run it.
 */
package gr.dorbeno.sfa.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.sync.schema.SchemaHandler;
import gr.dorbeno.sfa.sync.schema.SchemaTableNode;
import gr.dorbeno.sfa.sync.schema.SchemaTree;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;

import java.util.Locale;

import kotlin.collections.CollectionsKt;

public class RecordStatusHandler {
    private static final String TABLE_COLUMN_RECORD_STATUS = "RecordStatus";

    /**
     * Returns null when the schema lookup fails, a key is missing, no status can be computed or
     * any exception occurs; its helper and database are closed when the method returns.
     */
    public static String markAsChangedQuery(String entityName, CursorRow row) {
        try (MainDBHelper dbHelper = SFA.getDBHelper(); SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            SchemaTree tree = SchemaHandler.createSchemaTree();
            SchemaTableNode node = tree.getEntityByName(entityName);
            SchemaTableNode parentNode = tree.getParentOfEntity(entityName);

            if (node == null || parentNode == null) {
                return  null;
            }

            if (node.tableName.equals(parentNode.tableName)) {

                if (node.tableKey == null) {
                    return null;
                }

                // getValueFrom finds the column case-insensitively, falling back to a suffix
                // match.
                String keyValue = getValueFrom(row, node.tableKey);

                if (keyValue == null) {
                    return null;
                }

                RecordStatus newStatus = calculateStatus(db, node.tableName, node.tableKey, keyValue);

                if (newStatus == null) {
                    return null;
                }

                // Only the key value is escaped with sqlEscapeString; the table name, column names
                // and numeric status go into the text as they are.
                return "update " + node.tableName + " set " + " " + TABLE_COLUMN_RECORD_STATUS + "=" + newStatus.getValue() + " where " + node.tableKey + "=" + DatabaseUtils.sqlEscapeString(keyValue);
            } else {
                if (node.ownField == null) {
                    return null;
                }
                // This branch does not reject a null key; String.valueOf then turns it into the
                // literal text "null" for both the lookup and the UPDATE.
                String keyValue = getValueFrom(row, node.ownField);
                RecordStatus newStatus = calculateStatus(db, parentNode.tableName, parentNode.tableKey, keyValue);

                if (newStatus == null) {
                    return null;
                }

                return "update " + parentNode.tableName + " set " + " " + TABLE_COLUMN_RECORD_STATUS + "=" + newStatus.getValue() + " where " + parentNode.tableKey + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(keyValue));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes the same same-table versus parent decision as markAsChangedQuery but runs the update
     * on the caller's database; any exception, including one from a null status reaching
     * setStatus, is silently swallowed.
     */
    public static void markAsChanged(String entityName, RowColumnBrowser row, SQLiteDatabase db) {
        try {
            SchemaTree tree = SchemaHandler.createSchemaTree();
            SchemaTableNode node = tree.getEntityByName(entityName);
            SchemaTableNode parentNode = tree.getParentOfEntity(entityName);

            if (node == null || parentNode == null) {
                return;
            }

            if (node.tableName.equals(parentNode.tableName)) {
                RecordStatus newStatus = calculateStatus(db, node.tableName, node.tableKey, row.getData(node.tableKey));
                setStatus(node.tableName, newStatus, row.getData(node.tableKey), db);
            } else {
                String keyValue = row.getData(node.ownField);
                RecordStatus newStatus = calculateStatus(db, parentNode.tableName, parentNode.tableKey, keyValue);
                setStatus(parentNode.tableName, newStatus, keyValue, db);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the current status of the row whose key equals value, binding the key as a parameter;
     * if the row is absent or its column is null, the status starts as NEW's value; on any
     * exception it prints the trace and returns null.
     */
    private static RecordStatus calculateStatus(SQLiteDatabase db, String tableName, String tableKey, String value) {
        try {
            String sqlString = "select " + TABLE_COLUMN_RECORD_STATUS + " from " + tableName + " where " + tableKey + "=?";
            Cursor cursor = db.rawQuery(sqlString, new String[]{String.valueOf(value)});
            Integer status = RecordStatus.NEW.getValue();
            // Zero matching rows and more than one matching row both fall back to NEW.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                if (cursor.getString(0) != null) {
                    status = cursor.getInt(0);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            return getNewStatusFor(status);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MODIFIED, FINAL and SUBMITTED all map to MODIFIED, so a FINAL record becomes MODIFIED once
     * edited; OFFLINE_FINAL and PENDING are kept as they are; null and any other value give NEW.
     */
    public static RecordStatus getNewStatusFor(Integer status) {
        if (status == null)
            return RecordStatus.NEW;
        if (status == RecordStatus.MODIFIED.getValue())
            return RecordStatus.MODIFIED;
        if (status == RecordStatus.FINAL.getValue())
            return RecordStatus.MODIFIED;
        if (status == RecordStatus.SUBMITTED.getValue())
            return RecordStatus.MODIFIED;
        if (status == RecordStatus.OFFLINE_FINAL.getValue())
            return RecordStatus.OFFLINE_FINAL;
        if (status == RecordStatus.PENDING.getValue())
            return RecordStatus.PENDING;
        return RecordStatus.NEW;
    }

    /**
     * Opens its own helper and database for a single update and closes both afterwards.
     */
    public static void setStatus(String entityName, RecordStatus status, String itemkey) {
        try (MainDBHelper dbHelper = SFA.getDBHelper(); SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            setStatus(entityName, status, itemkey, db);
        }
    }

    /**
     * entityName is used both as the table name and to find the key column; an entity missing from
     * the schema leaves node null, so reading tableKey throws NullPointerException.
     */
    public static void setStatus(String entityName, RecordStatus status, String itemkey, SQLiteDatabase database) {
        SchemaTree schemaTree = SchemaHandler.createSchemaTree();
        SchemaTableNode node = schemaTree.getEntityByName(entityName);

        String sql = "update " + entityName + " set " + " " + TABLE_COLUMN_RECORD_STATUS + "=" + status.getValue() + " where " + node.tableKey + "=?";
        database.execSQL(sql, new Object[]{String.valueOf(itemkey)});
    }

    public static RecordStatus getStatusOfRecord(Context context, String tableName, String tableKey, String tableKeyValue) {
        // The key value is escaped and the single result column is mapped back to a RecordStatus
        // through fromValue.
        String queryStr = "select " + TABLE_COLUMN_RECORD_STATUS + " from " + tableName + " where " + tableKey + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(tableKeyValue));
        return RecordStatus.fromValue(new SingleLineQueryResult().executeQuery(queryStr, TABLE_COLUMN_RECORD_STATUS).getInt());
    }

    /**
     * Tries an exact case-insensitive column-name match first, then the first column whose name
     * ends with the field name, so "CustomerId" can match "t.customerid"; keySet order decides
     * between several suffix matches, and null is returned if nothing matches.
     */
    private static String getValueFrom(CursorRow row, String fieldName) {
        // Locale.ENGLISH keeps lower-casing independent of the device locale, for example the
        // Turkish dotted i.
        String key = fieldName.toLowerCase(Locale.ENGLISH);
        String realKey = CollectionsKt.firstOrNull(row.getData().keySet(), x -> x.toLowerCase(Locale.ENGLISH).equalsIgnoreCase(key));

        if (realKey != null) {
            return row.getString(realKey);
        }

        realKey = CollectionsKt.firstOrNull(row.getData().keySet(), x -> x.toLowerCase(Locale.ENGLISH).endsWith(key));

        if (realKey != null) {
            return row.getString(realKey);
        }

        return null;
    }
}
