/*
 * Describes one table index and renders it as a CREATE INDEX statement for a given table.
 */
package gr.dorbeno.sfa.db.schema.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class IndexInfo {
    public String name;
    public boolean isUnique;
    public ArrayList<String> columns = new ArrayList<>();

    /**
     * Appends the table name to the index name, so one IndexInfo yields a distinct index per
     * table. Example: a unique "byCode" on "Items" over [code, type] gives "CREATE  UNIQUE  INDEX
     * byCode_Items ON Items (code,type)".
     */
    public String getSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        if (isUnique) {
            sql.append(" UNIQUE ");
        }
        sql.append(" INDEX " + name + "_" + tableName + " ON " + tableName + " (" + TextUtils.join(",", columns) + ")");

        return sql.toString();
    }
}
