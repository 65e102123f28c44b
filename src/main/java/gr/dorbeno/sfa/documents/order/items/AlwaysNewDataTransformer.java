/*
 * Expands one order row into new order lines, each with a freshly generated line id, and never
 * merges rows. If the row has an AttributeQuantities text, each newline-separated entry becomes
 * its own line. That line takes its attribute lookup ids and quantity from the pipe-separated
 * entry, gets the attribute descriptions appended to its description, and has its alternative code
 * looked up by company, item and attributes. Without that text, a single copy is produced, and its
 * alternative code comes from the row's stored AlternativeItemId or from a LIKE search on the
 * searched barcode. When both an alternative code and an id are found, quantity, measurement unit
 * and unit code are read and MeasurementUnitsHandler applies its calculations to the line.
 */
package gr.dorbeno.sfa.documents.order.items;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This ItemDataTransformer implementation always inserts new rows for each item on the order.
 * It does not merge lines.
 */
class AlwaysNewDataTransformer extends ItemDataTransformer {

    /**
     * Transforms the line data it gets and returns a list containing the resulting lines.
     * @param line the line data
     * @return the list contains the transformations
     */
    @Override
    public List<CursorRow> transformData(CursorRow line) {
        // Any non-null AttributeQuantities value, even an empty one, takes the attribute path.
        return (line.getString("AttributeQuantities") != null) ? transformDataWithAttributes(line) :
                transformDataWithoutAttributes(line);
    }

    private List<CursorRow> transformDataWithAttributes(CursorRow line) {
        List<CursorRow> lines = new ArrayList<>();

        // Each entry has the form "id1|id2|id3|qty": the text after the last pipe is the quantity
        // and the ids before it are attribute lookups, so "A|B|2.5" gives ids A and B with
        // quantity 2.5.
        String[] attributeQuantities = line.getString("AttributeQuantities").split("\n");

        for (String attributeQuantity : attributeQuantities) {
            CursorRow newLine = new CursorRow();
            // One random UUID serves as both linegid and DocumentLineId, so each generated line
            // has a new identity even when several come from the same source row.
            String linegid = UUID.randomUUID().toString();
            newLine.put("linegid", linegid);
            newLine.put("DocumentLineId", linegid);
            // These defaults are written before the copy loop, so a source column under the same
            // key can replace them.
            newLine.put("totalprice", 0);
            newLine.put("LineType", 1);
            newLine.put("Comment1", null);

            MeasurementUnitsHandler muh = new MeasurementUnitsHandler(new SFAMUValuesProvider());
            // loop through all columns of line and add them to newline
            for (Map.Entry<String, Object> entry : line.getData().entrySet()) {
                String columnName = entry.getKey();

                Object columnVal = entry.getValue();

                // Known columns are stored under fixed key casing whatever the source casing.
                // Description and code prefer the CDescription/CCode values when these are
                // non-empty, so Description "Shirt" with CDescription "Blue shirt" copies "Blue
                // shirt".
                if (columnName.equalsIgnoreCase("itemnature")) {
                    newLine.put("ItemNature", columnVal);
                } else if (columnName.equalsIgnoreCase("price")) {
                    newLine.put("Price", columnVal);
                } else if(columnName.equalsIgnoreCase("PriceIncludesVAT")){
                    newLine.put("PriceIncludesVAT", columnVal);
                } else if (columnName.equalsIgnoreCase("description")) {
                    Object i = line.getData().get("CDescription");
                    if (i != null && !"".equals(i.toString()))
                        newLine.put(columnName, i);
                    else
                        newLine.put(columnName, columnVal);
                } else if (columnName.equalsIgnoreCase("code")) {
                    Object i = line.getData().get("CCode");
                    if (i != null && !"".equals(i.toString()))
                        newLine.put(columnName, i);
                    else
                        newLine.put(columnName, columnVal);
                } else if (!columnName.equals("linegid"))
                    newLine.put(columnName, columnVal);
            }
            // try to get the alternative item data if one exists for this attribute
            String[] attrs = attributeQuantity.substring(0, attributeQuantity.lastIndexOf("|")).split("\\|");
            // The ids come from splitting the text before the last pipe on a literal pipe, escaped
            // because split takes a regex. attr2 and attr3 stay null unless the entry has two or
            // three ids.
            String attr1 = attrs[0];
            String attr2 = null;
            String attr3 = null;

            // The helper and the database are both closed when this block ends, including when a
            // query throws.
            try (MainDBHelper dbHelper = SFA.getDBHelper();
                 SQLiteDatabase db = dbHelper.getReadableDatabase()) {

                String selectCode ="";
                String selectAterCodeId = "";
                String alterCode = null;
                String alternativeItemId = null;
                String itemId = line.getString("ItemId");
                String companyId = line.getString("CompanyId");
                // With more than three ids only the first three are used in the lookup, yet all of
                // them are still appended to the description below.
                if (attrs.length == 2)
                    attr2 = attrs[1];
                else if (attrs.length == 3) {
                    attr2 = attrs[1];
                    attr3 = attrs[2];
                }
                // A null attr2 or attr3 is concatenated as the text 'null', so rows match on those
                // columns only through the "is null" alternatives.
                String where = "where CompanyId = '" + companyId + "'" +
                        " and ItemId = '" + itemId + "'" +
                        " and AttrLookupId1 = '" + attr1 + "'" +
                        " and (AttrLookupId2 = '" + attr2 + "' or AttrLookupId2 is null)" +
                        " and (AttrLookupId3 = '" + attr3 + "' or AttrLookupId3 is null)";
                selectCode = "Select iac.Code \n"+
                             "  from ItemAlterCodes iac \n "+where;
                selectAterCodeId = "SELECT ItemAterCodeId \n"+
                                   "FROM ItemAlterCodes \n "+where;
                try(Cursor result = db.rawQuery(selectCode, null)){
                    // An alternative is accepted only when exactly one ItemAlterCodes row matches.
                    // The code and the id are then fetched by two more queries with the same where
                    // clause.
                    if (result.getCount() == 1) {
                            alterCode = new SingleLineQueryResult(). executeQuery(selectCode).getString();
                            alternativeItemId = new SingleLineQueryResult(). executeQuery(selectAterCodeId).getString();
                     }
                }
                // Alternative data is applied only when both the code and the id were found.
                if (alterCode != null && alternativeItemId != null) {

                    try {String sql1 = "SELECT a.Quantity\n" +
                            " FROM ItemAlterCodes a\n" +
                            "  WHERE a.ItemAterCodeId = '" + alternativeItemId + "'";
                        // Three follow-up reads take the alternative's quantity and measurement
                        // unit id, then the code of that unit from MeasurementUnits.
                        int alterQty = new SingleLineQueryResult().executeQuery(sql1).getInt();

                        sql1 = "SELECT a.MeasurementUnitId\n" +
                                " FROM ItemAlterCodes a\n" +
                                "  WHERE a.ItemAterCodeId = '" + alternativeItemId + "'";
                        String alterMeuId = new SingleLineQueryResult().executeQuery(sql1).getString();
                        sql1 = "SELECT m.Code\n" +
                                " FROM MeasurementUnits m\n" +
                                "  WHERE m.MeasurementUnitId = '" + alterMeuId + "'";
                        String measuremenrCode = new SingleLineQueryResult(). executeQuery(sql1).getString();

                        newLine.put("AlterCode", alterCode);
                        newLine.put("AlternativeItemId", alternativeItemId);
                        newLine.put("AlterQty", alterQty);
                        newLine.put("AlterMeunID", alterMeuId);
                        newLine.put("MeasurementUnitAMUCode", measuremenrCode);
                        // The quantity passed here is parsed from the entry itself, not the copied
                        // source QuantityUnit1.
                        muh.applyMUCalculations(newLine, "QuantityUnit1",
                                Float.valueOf(attributeQuantity.substring(attributeQuantity.lastIndexOf("|") + 1)));
                    } catch (Exception e) {
                        // A failure in these lookups is only printed, and the line is still added
                        // with whatever values were already set.
                        e.printStackTrace();
                    }
                } else {
                    // With no single match the alternative code and id are cleared. AlterQty and
                    // AlterMeunID keep any copied non-null values and are otherwise set to null.
                    newLine.put("AlterCode", null);
                    newLine.put("AlternativeItemId", null);
                    if(newLine.get("AlterQty") == null)
                        newLine.put("AlterQty", null);
                    if(newLine.get("AlterMeunID") == null)
                        newLine.put("AlterMeunID", null);
                }

            }
        // The description starts from the value chosen in the copy loop, which may be
        // CDescription.
        StringBuilder description = new StringBuilder(newLine.getString("Description"));
            // The quantity is parsed outside any catch, so non-numeric text after the last pipe
            // makes Float.valueOf throw out of the method.
            Float quantity = Float.valueOf(
                    attributeQuantity.substring(attributeQuantity.lastIndexOf("|") + 1)
           );

            // build the description from the attribute ids
            String attributeSql;
        // Each attribute's lookup description is appended after a space, so "Shirt" with ids for
        // red and XL becomes "Shirt" followed by those two descriptions.
        for (String attr4: attrs) {
            attributeSql = "SELECT Description FROM AttributeLookups WHERE AttributeLookupId = '" + attr4 + "' ";
            description.append(" ");
            description.append(new SingleLineQueryResult().executeQuery(attributeSql).getString());
        }

            // These puts follow the copy loop, so they override copied values. Description and
            // CDescription both receive the built text, and QuantityUnit1 receives the entry's own
            // quantity.
            newLine.put("attrlookupid1", attr1);
            newLine.put("attrlookupid2", attr2);
            newLine.put("attrlookupid3", attr3);
            newLine.put("Description", description.toString());
            newLine.put("CDescription", description.toString());
            newLine.put("QuantityUnit1", quantity);
            lines.add(newLine);

        }

        return lines;
    }

    /**
     * Produces exactly one copy of the row, using the same column-copy rules as the attribute
     * path.
     */
    private List<CursorRow> transformDataWithoutAttributes(CursorRow line) {
        List<CursorRow> lines = new ArrayList<>();

        CursorRow newLine = new CursorRow();
        String linegid = UUID.randomUUID().toString();
        newLine.put("linegid", linegid);
        newLine.put("DocumentLineId", linegid);
        newLine.put("totalprice", 0);
        newLine.put("LineType", 1);
        newLine.put("Comment1", null);

        MeasurementUnitsHandler muh = new MeasurementUnitsHandler(new SFAMUValuesProvider());
        // loop through all columns of line and add them to newline
        for (Map.Entry<String, Object> entry : line.getData().entrySet()) {
            String columnName = entry.getKey();
            Object columnVal = entry.getValue();

            if (columnName.equalsIgnoreCase("itemnature")) {
                newLine.put("ItemNature", columnVal);
            } else if (columnName.equalsIgnoreCase("price")) {
                newLine.put("Price", columnVal);
            }else if (columnName.equalsIgnoreCase("description")) {
                Object i = line.getData().get("CDescription");
                if (i != null && !"".equals(i.toString()))
                    newLine.put(columnName, i);
                else
                    newLine.put(columnName, columnVal);
            } else if (columnName.equalsIgnoreCase("code")) {
                Object i = line.getData().get("CCode");
                if (i != null && !"".equals(i.toString()))
                    newLine.put(columnName, i);
                else
                    newLine.put(columnName, columnVal);
            }else if (columnName.equalsIgnoreCase("PriceIncludesVAT")) {
                newLine.put("PriceIncludesVAT", columnVal);
            }
            else if (!columnName.equals("linegid"))
                newLine.put(columnName, columnVal);
        }

        // get the alternative item data if one exists
        try (MainDBHelper dbHelper = SFA.getDBHelper();
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            String alterCode = null;
            String alternativeItemId = null;
            String sql;
            // A row that already carries attrlookupid1 reuses its stored AlternativeItemId and
            // reads the code for that id. Otherwise the searched barcode is used to find an id.
            if (line.getString("attrlookupid1") != null) {
                alternativeItemId = line.getString("AlternativeItemId");
                sql = "Select iac.Code \n"+
                      "  from ItemAlterCodes iac \n "+
                      " where iac.ItemAterCodeId = '"+alternativeItemId+"'";
                try(Cursor result = db.rawQuery(sql,null)){
                    if (result.getCount() == 1){
                        // As in the attribute path, the code is taken only when exactly one row
                        // matches the id.
                        alterCode = new SingleLineQueryResult().executeQuery(sql).getString();
                    }
                }
            } else{
                // Here AlterCode is set to the searched text itself, not the code stored in
                // ItemAlterCodes.
                alterCode = line.getString("SearchedBarcode");

                // Matches rows of the settings company or of the system company through the left
                // join. The barcode is bound as a parameter wrapped in %, so "123" also matches a
                // stored code "A123B".
                sql = "SELECT iac.ItemAterCodeId" +
                      " FROM ItemAlterCodes iac" +
                      "  LEFT JOIN companies sys ON sys.IsSystem = 1 "+
                      " WHERE iac.ItemId = '"+line.getString("ItemId")+"'"+
                      " AND (iac.CompanyId = '"+SFAApplication.getSettings().getCompanyId()+"' OR iac.CompanyId = sys.CompanyId) "+
                      " AND iac.Code LIKE ?";
                try(Cursor result = db.rawQuery(sql, new String[]{"%" + alterCode + "%"})){
                    // The id is accepted only for a single match. moveToFirst positions the cursor
                    // before column 0 is read.
                    if (result.getCount() == 1 && result.moveToFirst())
                    alternativeItemId = result.getString(0);
                }
            }
            // Alternative data is applied only when both values are set; a null SearchedBarcode
            // leaves alterCode null and skips this.
            if (alterCode != null && alternativeItemId != null) {
                    try{
                        String sql1 = "SELECT a.Quantity\n" +
                                " FROM ItemAlterCodes a\n" +
                                " WHERE a.ItemAterCodeId = '" + alternativeItemId + "'";
                        int alterQty = new SingleLineQueryResult().executeQuery(sql1).getInt();

                        sql1 = "SELECT a.MeasurementUnitId\n" +
                                " FROM ItemAlterCodes a\n" +
                                " WHERE a.ItemAterCodeId = '" + alternativeItemId + "'";
                        String alterMeuId = new SingleLineQueryResult().executeQuery(sql1).getString();
                        sql1 = "SELECT m.Code\n" +
                                " FROM MeasurementUnits m\n" +
                                " WHERE m.MeasurementUnitId = '" + alterMeuId + "'";
                        String measuremenrCode = new SingleLineQueryResult(). executeQuery(sql1).getString();

                        newLine.put("AlterCode", alterCode);
                        newLine.put("AlternativeItemId", alternativeItemId);
                        newLine.put("AlterQty", alterQty);
                        newLine.put("AlterMeunID", alterMeuId);
                        newLine.put("MeasurementUnitAMUCode", measuremenrCode);
                        // Unlike the attribute path, the calculations use the QuantityUnit1 value
                        // copied from the source row.
                        muh.applyMUCalculations(newLine, "QuantityUnit1",newLine.get("QuantityUnit1"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else {
                // Clears the alternative code and id while keeping any copied AlterQty and
                // AlterMeunID values.
                newLine.put("AlterCode", null);
                newLine.put("AlternativeItemId", null);
                if(newLine.get("AlterQty") == null)
                    newLine.put("AlterQty", null);
                if(newLine.get("AlterMeunID") == null)
                    newLine.put("AlterMeunID", null);
            }

        }
        // The line is added even when the alternative lookups above printed an exception.
        lines.add(newLine);

        return lines;
    }
}
