/*
 * Rebuilds an order's in-memory content from an OrderDataSet. It first empties the OrderStore and
 * removes the store's items from the DocumentListAdapter. Each dataset line is then enriched from
 * the local database (item code and description, VAT type, measurement-unit codes, groups and
 * decimals) and the same row object is added to both adapter and store. Discount rows are then
 * attached to the matching store line or to the header discount data. Store change events stay off
 * while loading, and errors go to ErrorReporter instead of reaching the caller.
 */
package gr.dorbeno.sfa.documents.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.ColumnInstructions;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

import static gr.dorbeno.sfa.utils.NumberExtKt.floatFromObject;

public class OrderDatasetLoader {

    private final Context mContext;
    /**
     * The adapter and the store are kept in step: lines are removed from and added to both.
     */
    private final DocumentListAdapter mAdapter;
    private final OrderStore mStore;

    public OrderDatasetLoader(Context context, DocumentListAdapter adapter, OrderStore store) {
        mContext = context;
        mAdapter = adapter;
        mStore = store;
    }

    /**
     * Replaces whatever the store holds with the dataset's lines and discounts. No exception
     * escapes, and on failure the store may be left partly filled.
     */
    public void loadDataset(OrderDataSet dataset) {

        //delete old dataset
        final Collection<StoreItem> storedItems = mStore.getStoredItems(true);
        for (StoreItem item : storedItems) {
            // Items are removed from the adapter before the store is cleared, since after clear()
            // they could no longer be listed.
            mAdapter.removeItem(item.getWritableDataCopy(), false);
        }
        mStore.clear();

        try {
            // Try-with-resources closes the database and then the helper, even when loading
            // throws.
            try (MainDBHelper dbHelper = new MainDBHelper(mContext)) {
                try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                    // Events are switched off only for the additions; the finally block switches
                    // them back on even after an error.
                    mStore.disableChangeEvents();

                    processLines(dataset, db);

                    // Discounts must come after lines, because line discounts are attached by
                    // looking up items already added to the store by DocumentLineId.
                    processDiscounts(dataset);
                }

            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        } finally {
            mStore.enableChangeEvents();
        }
    }


    /**
     * Handles lines one by one. If any line throws, for example an item missing from Items, the
     * loop stops and the error is reported. Lines processed before it stay in the adapter and the
     * store.
     */
    private void processLines(OrderDataSet dataset, SQLiteDatabase db) {
        try {

            String customerId;

            customerId = dataset.getHeader().getString("CustomerId");

            for (CursorRow datasetLine : dataset.getLines()) {

                String companyItemId = datasetLine.getString("CompanyItemId");
                String altItemId = datasetLine.getString("AlternativeItemId");
                // Throws unless exactly one Items row matches, so a missing or duplicated item
                // ends the whole loop here.
                CursorRow lineFromDB = getDBRowForItem(db, companyItemId, altItemId, customerId);

                // ComplexDescription is built in SQL. Description is used only when that computed
                // column comes back null.
                Object descr = lineFromDB.get("ComplexDescription");
                if (descr == null) {
                    descr = lineFromDB.get("Description");
                }
                Object code = lineFromDB.get("ComplexCode");
                if (code == null) {
                    code = lineFromDB.get("Code");
                }

                ColumnInstructions columnHelper = new ColumnInstructions();

                // Runs first. It throws when the selected measurement unit is not found, so the
                // line is never added.
                setInstructionsForMU(columnHelper, db, datasetLine);

                columnHelper.setValue("linegid", datasetLine.getString("DocumentLineId"));
                columnHelper.setValue("ItemId", datasetLine.getString("ItemId"));

                columnHelper.setValue("Code", code);
                columnHelper.setValue("Description", descr);

                columnHelper.setValue("DiscountPerc", floatFromObject(datasetLine.get("DiscountPerc")));

                Object priceObj = datasetLine.get("Price");
                // A missing price becomes 0.00 at scale 2. Any other price object is stored
                // unchanged.
                if (priceObj == null) {
                    columnHelper.setValue("Price", BigDecimal.ZERO.setScale( 2, RoundingMode.HALF_UP));
                } else {
                    columnHelper.setValue("Price", datasetLine.get("Price"));
                }
                columnHelper.setValue("OriginalPrice", datasetLine.get("OriginalPrice") );
                columnHelper.setValue("totalprice", floatFromObject(datasetLine.get("TotalValue")));

                columnHelper.setValue("VatTypeId", lineFromDB.get("VatTypeId"));

                // Each of the four unit ids is resolved to its group and code by separate queries.
                // An empty or unknown id gives null for both.
                columnHelper.setValue("MeasurementGroupAId", getMUGroup(db, datasetLine.getString("MeasurementUnit1")));
                columnHelper.setValue("MeasurementUnitACode", getMUCode(db, datasetLine.getString("MeasurementUnit1")));
                columnHelper.setValue("MeasurementGroupBId", getMUGroup(db, datasetLine.getString("MeasurementUnit2")));
                columnHelper.setValue("MeasurementUnitBCode", getMUCode(db, datasetLine.getString("MeasurementUnit2")));
                columnHelper.setValue("MeasurementGroupCId", getMUGroup(db, datasetLine.getString("MeasurementUnit3")));
                columnHelper.setValue("MeasurementUnitCCode", getMUCode(db, datasetLine.getString("MeasurementUnit3")));
                columnHelper.setValue("MeasurementGroupAMUId", getMUGroup(db, datasetLine.getString("AlterMeunID")));
                columnHelper.setValue("MeasurementUnitAMUCode", getMUCode(db, datasetLine.getString("AlterMeunID")));

                // Every line gets the header's _is_calculated_ value.
                columnHelper.setValue("_is_calculated_", dataset.header.get("_is_calculated_") );

                // Writes every collected value into datasetLine itself, which is then the row given to
                // both the adapter and the store.
                columnHelper.transformRow(datasetLine);

                mAdapter.addItem(datasetLine, false);

                mStore.addItem(datasetLine, false);
                // The line is looked up in the store right after being added, so the order item
                // must already exist to set the flag.
                mStore.getOrderItemFromData(datasetLine).isUnitPriceCalculated = true;

            }


        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    /**
     * Returns the unit's Code only when exactly one MeasurementUnits row matches, and null for an
     * empty id or any other row count.
     */
    private String getMUCode(SQLiteDatabase db, String strMUID) {
        final String strSqlFormat = "SELECT Code FROM MeasurementUnits WHERE MeasurementUnitId='%s'";
        if (!TextUtils.isEmpty(strMUID)) {
            // Single quotes are doubled to keep the id inside the SQL literal, so O'K becomes
            // 'O''K'.
            String strQry = String.format(strSqlFormat, strMUID.replace("'", "''"));
            SingleLineQueryResult recordByQuery = new SingleLineQueryResult().executeQueryWithOpenedDB(db, strQry, "Code");
            if (recordByQuery.getCount() == 1) {
                return recordByQuery.getString("Code");
            }

        }
        return null;
    }

    /**
     * Same pattern as getMUCode, but returns MeasurementGroupId.
     */
    private String getMUGroup(SQLiteDatabase db, String strMUID) {
        final String strSqlFormat = "SELECT MeasurementGroupId FROM MeasurementUnits WHERE MeasurementUnitId='%s'";
        if (!TextUtils.isEmpty(strMUID)) {
            String strQry = String.format(strSqlFormat, strMUID.replace("'", "''"));
            SingleLineQueryResult recordByQuery = new SingleLineQueryResult().executeQueryWithOpenedDB(db, strQry, "MeasurementGroupId");
            if (recordByQuery.getCount() == 1) {
                return recordByQuery.getString("MeasurementGroupId");
            }
        }
        return null;
    }

    /**
     * Turns each discount row into a LineDiscountDetails and files it under its discount type id.
     * A later row with the same type id for the same target replaces the earlier one.
     */
    private void processDiscounts(OrderDataSet data) {

        for (CursorRow discRow : data.getDiscounts()) {
            LineDiscountDetails discountDetails = new LineDiscountDetails();

            String docID = discRow.getString("DocumentId");
            String lineID = discRow.getString("DocumentLineId");
            int discTypeID = discRow.getInt("DiscountTypeId");
            int execOrder = discRow.getInt("ExecutionOrder");

            discountDetails.setDocumentId(docID);
            discountDetails.setDiscountTypeId(discTypeID);
            discountDetails.setExecutionOrder(execOrder);
            discountDetails.setDiscountKind(discRow.getInt("DiscountKind"));
            discountDetails.setDiscountSource(discRow.getInt("DiscountSource"));

            // Amounts are rounded to two decimals, half up. For example, 12.345 becomes 12.35 and
            // 12.344 becomes 12.34.
            BigDecimal percent = BigDecimal.valueOf ( discRow.getDouble("DiscountPercent") ).setScale( 2, BigDecimal.ROUND_HALF_UP );
            discountDetails.setDiscountPercent(percent);

            BigDecimal discVal = BigDecimal.valueOf ( discRow.getDouble("DiscountValue") ).setScale( 2, BigDecimal.ROUND_HALF_UP );
            discountDetails.setDiscountValue(discVal);

            BigDecimal discVatVal = BigDecimal.valueOf ( discRow.getDouble("DiscountVATValue") ).setScale( 2, BigDecimal.ROUND_HALF_UP );
            discountDetails.setDiscountVATValue(discVatVal);


            // Rows without a DocumentId are dropped. Rows with a line id go to that store item,
            // and only when it is an OrderStoreItem. Rows without a line id go to the header
            // discounts.
            if (!TextUtils.isEmpty(docID)) {
                if (!TextUtils.isEmpty(lineID)) {
                    StoreItem item = mStore.getItem(lineID);
                    if (item instanceof OrderStoreItem) {
                        ((OrderStoreItem) item).getLineDiscountData().getDiscountDetails().put(discTypeID, discountDetails);
                    }
                } else {
                    mStore.getHeaderDiscountData().getDiscountDetails().put(discTypeID, discountDetails);
                }
            }

        }

    }

    // Loads the item row, with description and code resolved through alternative codes and customer-specific items
    private CursorRow getDBRowForItem(SQLiteDatabase db, String companyItemId, String altItemId, String strCustId) throws Exception {
        // A customer-specific code and description from CustomerSupplierItems take precedence over
        // the item's own. Up to three attribute descriptions from the matching alternative code
        // are appended, each preceded by a space and skipped when null. The alternative id is
        // inlined as a quoted literal with quotes doubled. A null id produces "= null", which
        // never matches, so no attribute text is added. Customer id and company item id are bound
        // as parameters.
        final String strSQL = "SELECT i.*" +
                "       , coalesce(csi.TraderItemDescr, i.description) " +
                "       || Ifnull(' ' || al1.description, '') " +
                "       || Ifnull(' ' || al2.description, '') " +
                "       || Ifnull(' ' || al3.description, '') AS ComplexDescription " +
                ",       coalesce(csi.TraderItemCode,i.Code) AS ComplexCode " +
                " FROM Items  i" +
                "   LEFT JOIN itemaltercodes iac " +
                "              ON iac.ItemId = i.ItemId AND iac.itematercodeid = " + ((altItemId == null) ? " null " : "'" + altItemId.replace("'", "''") + "'")+
                "       LEFT JOIN attributelookups al1" +
                "              ON iac.attrlookupid1 = al1.attributelookupid" +
                "        LEFT JOIN attributelookups al2" +
                "              ON iac.attrlookupid2 = al2.attributelookupid" +
                "        LEFT JOIN attributelookups al3" +
                "              ON iac.attrlookupid3 = al3.attributelookupid" +
                "        LEFT JOIN CustomerSupplierItems csi" +
                "              ON csi.CustomerId = ? AND i.CompanyItemId = csi.CompanyItemId " +
                " WHERE  i.companyitemid = ?";
        // Exactly one row is accepted. A null cursor raises one message, and zero or several rows
        // raise the other, which includes the row count.
        try (Cursor c = db.rawQuery(strSQL, new String[]{strCustId, companyItemId})) {

            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                return CursorUtils.getRow(c);
            }

            if (c == null) {
                throw new Exception(Localization.INSTANCE.translate("\u03a4\u03bf \u03b1\u03bd\u03c4\u03b9\u03ba\u03b5\u03af\u03bc\u03b5\u03bd\u03bf \u03bc\u03b5 id '%s' - '%s' \u03b4\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03b5\u03b9 \u03c3\u03c4\u03b7 \u03b2\u03ac\u03c3\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd",""+companyItemId, ""+altItemId));
            } else {
                throw new Exception(Localization.INSTANCE.translate("\u03a4\u03bf \u03b1\u03bd\u03c4\u03b9\u03ba\u03b5\u03af\u03bc\u03b5\u03bd\u03bf \u03bc\u03b5 id '%s' - '%s' \u03ad\u03c7\u03b5\u03b9 \u03c5\u03c0\u03b5\u03c1\u03b2\u03bf\u03bb\u03b9\u03ba\u03ad\u03c2 \u03b5\u03b3\u03b3\u03c1\u03b1\u03c6\u03ad\u03c2 \u03c3\u03c4\u03b7 \u03b2\u03ac\u03c3\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd (%s)",""+companyItemId, ""+altItemId, ""+c.getCount()));
            }
        }
    }

    /**
     * Stores the four unit ids on the line and picks the active unit as the last one, in the order
     * unit 1, 2, 3, alternative, whose quantity is positive. For example, with QuantityUnit1 = 2
     * and QuantityUnit3 = 5, unit 3 wins. With no positive quantity, _mu_id and _mu_name are null
     * and no decimals are set.
     */
    private void setInstructionsForMU(ColumnInstructions columnHelper, SQLiteDatabase db, CursorRow datasetLine) throws Exception {

        String mu1 = datasetLine.getString("MeasurementUnit1");
        String mu2 = datasetLine.getString("MeasurementUnit2");
        String mu3 = datasetLine.getString("MeasurementUnit3");
        String alterMU = datasetLine.getString("AlterMeunID");
        columnHelper.setValue("MeasurementUnitAId", mu1);
        columnHelper.setValue("MeasurementUnitBId", mu2);
        columnHelper.setValue("MeasurementUnitCId", mu3);
        columnHelper.setValue("AlterMeunID", alterMU);

        String strMeasureUnitID = null;
        if (floatFromObject(datasetLine.get("QuantityUnit1")) > 0) strMeasureUnitID = mu1;
        if (floatFromObject(datasetLine.get("QuantityUnit2")) > 0) strMeasureUnitID = mu2;
        if (floatFromObject(datasetLine.get("QuantityUnit3")) > 0) strMeasureUnitID = mu3;
        if (floatFromObject(datasetLine.get("AlterQty")) > 0) strMeasureUnitID = alterMU;

        if (TextUtils.isEmpty(strMeasureUnitID)) {
            columnHelper.setValue("_mu_id", null);
            columnHelper.setValue("_mu_name", null);
        }else{

            Cursor c = null;
            try {
                // Absent unit ids are bound as empty strings because Android rejects null bind
                // values. Through the left joins and ifnull, units that are absent or unknown get
                // 0 decimals.
                c = db.rawQuery ( "SELECT mu.Code, " +
                            " ifnull(mu1.Decimals,0) muDecimals1, " +
                            " ifnull(mu2.Decimals,0) muDecimals2, " +
                            " ifnull(mu3.Decimals,0) muDecimals3, " +
                            " ifnull(amu.Decimals,0) amuDecimals " +
                            " FROM MeasurementUnits mu " +
                            " LEFT JOIN MeasurementUnits mu1 ON mu1.MeasurementUnitId=? " +
                            " LEFT JOIN MeasurementUnits mu2 ON mu2.MeasurementUnitId=? " +
                            " LEFT JOIN MeasurementUnits mu3 ON mu3.MeasurementUnitId=? " +
                            " LEFT JOIN MeasurementUnits amu ON amu.MeasurementUnitId=? " +
                            " WHERE mu.MeasurementUnitId=?",
                    new String[]{
                            mu1 == null ? "" : mu1,
                            mu2 == null ? "" : mu2,
                            mu3 == null ? "" : mu3,
                            alterMU == null ? "" : alterMU,
                            strMeasureUnitID} );

                // The exception propagates to processLines, which reports it and stops processing.
                if ( c == null || c.getCount() != 1 )
                    throw new Exception( Localization.INSTANCE.translate("\u0397 \u03bc\u03bf\u03bd\u03ac\u03b4\u03b1 \u03bc\u03ad\u03c4\u03c1\u03b7\u03c3\u03b7\u03c2 \u03bc\u03b5 id '%s' \u03b4\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03b5\u03b9 \u03c3\u03c4\u03b7 \u03b2\u03ac\u03c3\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd",""+strMeasureUnitID) );

                // Column indexes follow the SELECT order: code, then decimals for unit 1, 2, 3 and
                // the alternative unit.
                c.moveToFirst();
                columnHelper.setValue("_mu_id", strMeasureUnitID);
                columnHelper.setValue("_mu_name", c.getString(0));
                columnHelper.setValue("muDecimals1", c.getInt(1));
                columnHelper.setValue("muDecimals2", c.getInt(2));
                columnHelper.setValue("muDecimals3", c.getInt(3));
                columnHelper.setValue("amuDecimals", c.getInt(4));
            } finally {
                if (c != null) {
                    try {
                        // Close failures are swallowed so they cannot replace an exception thrown
                        // by the query block.
                        c.close();
                    } catch (Exception e) {
                        // close failures are ignored
                    }
                }
            }
        }
    }


}
