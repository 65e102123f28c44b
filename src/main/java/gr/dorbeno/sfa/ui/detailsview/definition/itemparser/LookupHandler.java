/*
 * Loads a lookup by name from the Lookups table of the main database. It builds a LookupDefinition
 * whose query selects the key and value columns from the lookup's table.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.LookupDefinition;

class LookupHandler  {
    private LookupDefinition definition;

    LookupHandler(String lookupName) {
        definition = new LookupDefinition();
        fillDefinition(lookupName);
    }

    /**
     * Uses only the first matching row. If no row matches, the definition keeps its unset fields.
     */
    private void fillDefinition(String lookupName) {
        MainDBHelper dbHelper = SFA.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;
        cursor = db.rawQuery("select * from Lookups where Name=?", new String[]{String.valueOf(lookupName)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String displayColumn = cursor.getString(cursor.getColumnIndexOrThrow("ValueFields"));
            String dataColumn = cursor.getString(cursor.getColumnIndexOrThrow("KeyFields"));
            String orderBy = cursor.getString(cursor.getColumnIndexOrThrow("OrderBy"));
            String tableName = cursor.getString(cursor.getColumnIndexOrThrow("DbTableName"));

            // For example, KeyFields "Code", ValueFields "Descr" and DbTableName "Items" give
            // "select Code,Descr from Items". OrderBy is stored separately and is not added to the
            // query.
            String query = "select " + dataColumn + "," + displayColumn +
                    " from " + tableName;

            definition.query = query;
            definition.displayColumn = displayColumn;
            definition.dataColumn = dataColumn;
            definition.orderBy = orderBy;
        }
        // Closes the cursor, the database and the helper once the row has been read.
        cursor.close();
        db.close();
        dbHelper.close();
    }

    public LookupDefinition getDefinition() {
        return definition;
    }
}
