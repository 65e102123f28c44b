package gr.dorbeno.sfa.documents.order;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.utils.OrderDataSet;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.SQLiteDatabaseExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderManager extends DocumentManager {
    private final OrderCalculator mCalculator;

    @Override
    public void onAfterSaved(boolean isNew) {
        if (!isNew)
            return;
        DetailItemWidget w = mDetailsFragment.getDetailView().getWidgetByName("id");
        if (w == null)
            return;
        w.setValue(mDocumentID);

        for (DetailItemWidget wi : mDetailsFragment.getDetailView().getWidgets()) {
            String[] bindingParents = wi.getDefinition().getBindingParents();
            for (String parent : bindingParents) {
                if (parent.equalsIgnoreCase("id")) {
                    wi.onBoundWidgetValueChanged(w, mDocumentID);
                }
            }
        }
    }

    private Pair<Integer, Integer> loadQuantityModifiers(String companyId, String docTypeId) {

        String query;

        query = "SELECT ItemTransVariableSign * -1 " +
                " FROM DocTypeItemTransTypes dtitt " +
                "  inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId'" +
                "  JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId " +
                "  JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID " +
                " WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId' " +
                " AND tv.ItemTransVariableId  = '34b9702a-be5d-4628-8785-ec57b9473c41' ";

        Pair<Integer, Integer> result;

        // Both lookups share one connection and are closed together; any exception in either query
        // makes the method return null instead of a partial pair.
        try (MainDBHelper o = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = o.getReadableDatabase()) {

            // Single quotes are doubled because the values are spliced into a quoted SQL literal.
            query = query.replace("@CompanyId", companyId.replace("'", "''"));
            query = query.replace("@DocTypeId", docTypeId.replace("'", "''"));

            // The first query negates the stored sign, so the first pair value has the opposite
            // sign of the configured variable; a missing row yields null, mapped to 0 below.
            Integer returns = SQLiteDatabaseExtKt.scalar(db, query, Integer.class);

            query = "SELECT ItemTransVariableSign " +
                    "  FROM DocTypeItemTransTypes dtitt " +
                    "  inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId' " +
                    "  JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId " +
                    "  JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID " +
                    " WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId' " +
                    "   AND tv.ItemTransVariableId  = 'a2a9fbc7-37aa-41e0-83a6-d2b0ea9a12fa' ";

            query = query.replace("@CompanyId", companyId.replace("'", "''"));
            query = query.replace("@DocTypeId", docTypeId.replace("'", "''"));

            Integer bonukus = SQLiteDatabaseExtKt.scalar(db, query, Integer.class);
            // First is the returns modifier, second the bonus modifier; each defaults to 0 when
            // the doc type has no matching transaction type.
            result = Pair.create(returns == null ? 0 : returns, bonukus == null ? 0 : bonukus);
        } catch (Exception e) {
            return null;
        }

        return result;

    }

    @Override
    public void onDataChanged(ChangeType changeType, StoreItemData data) {
        if(!canEditDocument())
            return;
        // Loading is set before the null check on the store, so a null store leaves the loading
        // flag on.
        mVm.setLoading(true);
        OrderStore cs = getOrderStore();
        if(cs == null)
            return;
        AsyncThread.Start(context -> {
            try {
                // The store stays locked for the whole recalculation; the finally block always
                // unlocks it and clears loading, even if a calculation throws.
                cs.lock();

                super.onDataChanged(changeType, data);

                mCalculator.setStore(cs);
                // A document that is no longer calculated loses its CalcId so stale calculation
                // results are not reused.
                if (!documentIsCalculated()) {
                    mContextRow.put("CalcId", null);
                }
                updateDetailEditable();
                // Header discounts are cleared (except type 102) and stripped from lines before
                // recalculating, so each pass starts from undiscounted lines and discounts do not
                // accumulate.
                cs.clearHeaderDiscountsFromHeaderExcluding(102);
                cs.clearHeaderDiscountsFromLines();

                for (OrderStoreItem storeItem : cs.getOrderStoredItems()) {
                    mCalculator.performLineCalculations(storeItem);
                }

                // Header calculations run after every line has been recalculated, since they
                // depend on line results.
                mCalculator.performHeaderCalculations();

                // Header totals are summed only after both line and header calculations so they
                // reflect the final values.
                calculateHeaderData();

                context.runOnUi(() -> {
                    refreshDocumentTotals();

                    refreshFooter();

                    if (changeType == ChangeType.DELETE) {
                        showUndoDelete(data);
                    }
                });
            } finally {
                cs.unlock();
                mVm.setLoading(false);
                // The adapter refresh is posted from finally so the list updates even when the
                // calculation failed.
                context.runOnUi(() -> getAdapter().refresh());
            }

        });
    }

    private void showUndoDelete(final StoreItemData data) {

        // The line id is read now because the deleted records are removed only when the snackbar
        // is dismissed, after which data may no longer be reachable.
        final String doclineid = data.mData.getString("linegid");
        String[] tAsdf = {"DocumentLines", "DocumentTaxes", "DocumentDiscounts"};

        Snackbar snackbar;
        String message = getString("Το είδος '%s' διεγράφη", data.get("Code").toString());
        snackbar = Snackbar.make(mTreeListFragment.getView(), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString("Αναίρεση"), v -> {
            // Undo re-adds the item to the store and a writable copy to the adapter; the database
            // rows are still present at this point.
            getStore().addItem(data);
            getAdapter().addItem(data.getWritableDataCopy());
        });
        snackbar.setDuration(mVm.getSnackBarDuration() * 1000);
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);

                if (isFastDocument()) {
                    delCustomerItemColData(data);
                }

                deleteDocLineRecords(doclineid, tAsdf);
            }

            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
            }
        });
        snackbar.show();
    }

    @Override
    public void deleteDocument() {
        //delete orders with ID
        String deloQuery = "DELETE FROM Documents WHERE DocumentId = \'" + String.valueOf(mDocumentID).replace("'", "''") + "\'";
        mVm.execQuery(deloQuery);

        // Relations that point to this document are removed as well as the document row itself.
        String delrelQuery = "DELETE FROM EntriesRelations WHERE ToTradeEntryId = \'" + String.valueOf(mDocumentID).replace("'", "''") + "\'";
        mVm.execQuery(delrelQuery);
    }

    private void deleteDocLineRecords(String docLineId, String[] tableNames) {

        ArrayList<String> tAssA = new ArrayList<>();

        for (String aTable : tableNames) {
            String query = "DELETE FROM " + aTable + " WHERE DocumentLineId ='" + String.valueOf(docLineId).replace("'", "''") + "'";
            tAssA.add(query);
        }
        // Each statement runs separately without a transaction, so an exception leaves earlier
        // tables already cleared and skips the rest.
        try (MainDBHelper o = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = o.getReadableDatabase()) {
            for (String query : tAssA) {
                db.execSQL(query);
            }
        } catch (Exception e) {
            // failures while deleting the line records are ignored
        }
    }

    private void delCustomerItemColData(StoreItemData data) {
        try {
            OrderStore store = getOrderStore();
            if(store == null)
                return;
            Iterable<StoreItem> items = getOrderStore().getStoredItems(true);
            for (StoreItem item : items) {
                String oldCustItColId = item.getData().getString("CustomerItemCollId");
                String oldCustItColNr = item.getData().getString("CustomerItemCollNum");

                String docoldCustItColId = data.mData.getString("CustomerItemCollId");
                String docoldCustItColNr = data.mData.getString("CustomerItemCollNum");

                // A stored item loses its collection link only when both the id and the number
                // match the deleted line; a null number on a matching id throws and is reported.
                if (oldCustItColId != null && oldCustItColId.equals(docoldCustItColId) && oldCustItColNr.equals(docoldCustItColNr)) {
                    item.getData().mData.put("CustomerItemCollId", null);
                    item.getData().mData.put("CustomerItemCollNum", null);
                }
            }

        } catch (Exception e) {
            mVm.reportError(e);
        }
    }

    /**
     * Σύνολα απο τη γραμμή της εντολής πωλησης
     */
    private void calculateHeaderData() {
        OrderStore cs = getOrderStore();
        if (cs == null)
            return;
        Iterable<OrderStoreItem> items = cs.getOrderStoredItems(true);
        if (items == null)
            return;
        String customerId = gatherData().getString("o.CustomerId");
        // Money values are scaled by the customer's decimals, while quantity scale grows with the
        // largest muDecimals1 seen, starting at 2; e.g. lines with 0 and 3 decimals give 3 from
        // that line on.
        int dsdecs = findValueDecsByCustomer(customerId);
        int decimals = 2;
        BigDecimal TotalQuantity = new BigDecimal(0);
        BigDecimal TotalNetValue = new BigDecimal(0);
        BigDecimal TotalNetVATValue = new BigDecimal(0);
        BigDecimal TotalGrossValue = new BigDecimal(0);
        BigDecimal TotAftDiscNetValue = new BigDecimal(0);
        BigDecimal TotAftDiscVATValue = new BigDecimal(0);
        BigDecimal Payable = new BigDecimal(0);
        BigDecimal Gifts = new BigDecimal(0);
        BigDecimal TotalDiscountValue = new BigDecimal(0);
        BigDecimal TotalValue = new BigDecimal(0);
        ArrayList<String> DifferentOrderItems = new ArrayList<>();
        HashMap<String, BigDecimal> VATAnalysis = new HashMap<>();
        HashMap<String, BigDecimal> QntAnalysis = new HashMap<>();
        for (OrderStoreItem item : items) {
            StoreItemData data = item.getData();
            // LineType 2 marks a gift line: its quantity goes to Gifts and it adds nothing to
            // gross, after-discount, VAT, payable or header-discount totals.
            boolean isGift = (data.getInt("LineType") == 2);
            decimals = Math.max(decimals, NumberExtKt.intFromObject(data.get("muDecimals1")));
            BigDecimal tempqntdecs = NumberExtKt.bigDecimalFromObject(data.get("QuantityUnit1"), decimals);
            TotalQuantity = TotalQuantity.add(tempqntdecs);
            TotalNetValue = TotalNetValue.add(NumberExtKt.bigDecimalFromObject(data.get("NetValue"), dsdecs));
            TotalNetVATValue = TotalNetVATValue.add(NumberExtKt.bigDecimalFromObject(data.get("NetVATValue"), dsdecs));
            BigDecimal temp;
            String key = "";
            // Quantities for units 1 to 3 are summed per unit at 2 decimals, independent of the
            // unit's own decimals.
            for (int i = 1; i < 4; i++) {
                key = "QuantityUnit" + i;
                temp = NumberExtKt.bigDecimalFromObject(data.get(key), 2);
                if (QntAnalysis.containsKey(key)) {
                    QntAnalysis.put(key, QntAnalysis.get(key).add(temp));
                } else {
                    QntAnalysis.put(key, temp);
                }
            }

            if (!isGift)
                TotalGrossValue = TotalGrossValue.add(NumberExtKt.bigDecimalFromObject(data.get("TotalGrossValue"), dsdecs));

            // Discount value is summed for every line, gifts included.
            TotalDiscountValue = TotalDiscountValue.add(NumberExtKt.bigDecimalFromObject(data.get("TotalDiscountValue"), dsdecs));

            if (data.getInt("LineType") == 2) {
                Gifts = Gifts.add(tempqntdecs);
                DifferentOrderItems.add(data.getString("ItemId"));
            } else {
                TotAftDiscNetValue = TotAftDiscNetValue.add(NumberExtKt.bigDecimalFromObject(data.get("AfterDiscNetValue"), dsdecs));
                BigDecimal VATAfterDisc = NumberExtKt.bigDecimalFromObject(data.get("AfterDiscVATValue"), dsdecs);
                TotAftDiscVATValue = TotAftDiscVATValue.add(VATAfterDisc);
                String vtpercent = data.getString("VATPercent");
                if (VATAnalysis.containsKey(vtpercent)) {
                    VATAnalysis.put(vtpercent, VATAnalysis.get(vtpercent).add(VATAfterDisc));
                } else {
                    VATAnalysis.put(data.getString("VATPercent"), VATAfterDisc);
                }
                Payable = Payable.add(NumberExtKt.bigDecimalFromObject(data.get("TotalValue"), dsdecs));
                DifferentOrderItems.add(data.getString("ItemId"));
                // Only non-gift lines contribute to the base used for the header discount.
                TotalValue = TotalValue.add(calculateHeaderDiscountLineValue(item));
            }
        }
        // The header discount is computed from both totals before the header fields are written.
        calculateHeaderDiscount(TotalValue, TotAftDiscNetValue);
        // Money totals are written only for editable documents; counts, gifts and analyses are
        // always refreshed.
        if (canEditDocument()) {
            mContextRow.put("TotalQuantity", TotalQuantity);
            mContextRow.put("TotalNetValue", TotalNetValue);
            mContextRow.put("TotalNetVATValue", TotalNetVATValue);
            mContextRow.put("TotalGrossValue", TotalGrossValue);
            mContextRow.put("TotAftDiscNetValue", TotAftDiscNetValue);
            mContextRow.put("TotAftDiscVATValue", TotAftDiscVATValue);
            mContextRow.put("Payable", Payable);
            // TotalValue is set to the payable sum, not to the header-discount base accumulated
            // above.
            mContextRow.put("TotalValue", Payable);
            mContextRow.put("TotalDiscountValue", TotalDiscountValue);
        }
        // Item ids are collected per line, gift or not, and counted as distinct items, so an item
        // ordered twice counts once.
        mContextRow.put("DifferentOrderItems", NumberExtKt.bigDecimalFromObject(getDistinctItemsInOrder(DifferentOrderItems), 2));
        mContextRow.put("Gifts", Gifts);
        mContextRow.put("VATAnalysis", VATAnalysis);
        mContextRow.put("QntAnalysis", QntAnalysis);
        mContextRow.put("CheckItemMaxDisc", getCheckItemMaxDisc(gatherData().getString("o.DocumentTypeId")));
        mContextRow.put("CheckMinValue", getCheckDocMinValue(gatherData().getString("o.DocumentTypeId")));
        mContextRow.put("MinEntryValue", getMinEntryValue(gatherData().getString("o.DocumentTypeId")));
    }

    private int getCheckItemMaxDisc(String docypeId) {
        // A missing document type makes each of these checks return 1 without querying.
        if(docypeId == null)
            return 1;
        String sqll = "SELECT CheckItemMaxDisc FROM DocTypes WHERE DocTypeId = '" + docypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sqll).getInt();
    }

    private int getCheckDocMinValue(String docypeId) {
        if(docypeId == null)
            return 1;
        String sqll = "SELECT CheckMinValue FROM DocTypes WHERE DocTypeId = '" + docypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sqll).getInt();
    }
    private int getMinEntryValue(String docypeId) {
        if(docypeId == null)
            return 1;
        String sqll = "SELECT MinEntryValue FROM DocTypes WHERE DocTypeId = '" + docypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sqll).getInt();
    }

    /**
     * Loads saved totals from the header row at 2 decimals instead of recalculating them from the
     * lines.
     */
    private void setHeaderData(OrderDataSet data) {
        CursorRow header = data.getHeader();
        mContextRow.put("TotalQuantity", header.get("TotalQuantity"));
        mContextRow.put("TotalNetValue", header.getBigDecimal("TotalNetValue", 2));
        mContextRow.put("TotalNetVATValue", header.getBigDecimal("TotalNetVATValue", 2));
        mContextRow.put("TotalGrossValue", header.getBigDecimal("TotalGrossValue", 2));
        mContextRow.put("TotAftDiscNetValue", header.getBigDecimal("TotAftDiscNetValue", 2));
        mContextRow.put("TotAftDiscVATValue", header.getBigDecimal("TotAftDiscVATValue", 2));
        mContextRow.put("Payable", header.getBigDecimal("Payable", 2));
        mContextRow.put("TotalValue", header.getBigDecimal("TotalValue", 2));
        mContextRow.put("TotalDiscountValue", header.getBigDecimal("TotalDiscountValue", 2));
        mContextRow.put("CPApplied", header.getInt("CPApplied"));
        mContextRow.put("TotalExtraChargesValue", header.getDouble("TotalExtraChargesValue"));
        mContextRow.put("TotalExtraChargesVATValue", header.getDouble("TotalExtraChargesVATValue"));
        mContextRow.put("TotalRetentionsValue", header.getDouble("TotalRetentionsValue"));
        mContextRow.put("TotalTaxValue", header.getDouble("TotalTaxValue"));
        mContextRow.put("TotalTaxVATValue", header.getDouble("TotalTaxVATValue"));
        String oilcode = header.getString("OilRegCode");
        // OilRegCode is set only when non-blank, so a blank saved value keeps any existing one.
        if(!StringExtKt.isNullOrBlank(oilcode))
            mContextRow.put("OilRegCode", oilcode);
        mContextRow.put("TIN", header.getString("TIN"));
        mContextRow.put("ElectrCompPayCode", header.getString("ElectrCompPayCode"));
        mContextRow.put("OilTransportMean", header.getString("OilTransportMean"));
        mContextRow.put("OilTransMeanDescr", header.getString("OilTransMeanDescr"));
        mContextRow.put("SubmitsTaxInfo", header.getString("SubmitsTaxInfo"));
        mContextRow.put("AADEMARK", header.getString("AADEMARK"));
        mContextRow.put("AADEUNIQUEID", header.getString("AADEUNIQUEID"));
        mContextRow.put("AADEQRCODE", header.getString("AADEQRCODE"));
        mContextRow.put("AADECANCELMARK", header.getString("AADECANCELMARK"));
        mContextRow.put("AADETRANSFAILURE", header.getString("AADETRANSFAILURE"));

        ArrayList<String> DifferentOrderItems = new ArrayList<>();
        BigDecimal Gifts = new BigDecimal(0);

        for (CursorRow r : data.getLines()) {
            // Gift quantities use each line's own muDecimals1, unlike calculateHeaderData, which
            // uses the running maximum.
            int decimals = r.getInt("muDecimals1");
            BigDecimal tempqntdecs = NumberExtKt.bigDecimalFromObject(r.get("QuantityUnit1"), decimals);
            if (r.getInt("LineType") == 2) {
                Gifts = Gifts.add(tempqntdecs);
                DifferentOrderItems.add(r.getString("ItemId"));
            } else {
                DifferentOrderItems.add(r.getString("ItemId"));
            }
        }
        mContextRow.put("DifferentOrderItems", NumberExtKt.bigDecimalFromObject(getDistinctItemsInOrder(DifferentOrderItems), 2));
        mContextRow.put("Gifts", Gifts);
    }


    private void setTaxesData(OrderDataSet data) {
        // Taxes are cleared first so reloading does not duplicate the stored tax rows.
        getOrderStore().clearTaxes();
        for (CursorRow r : data.getTaxes()) {
            getOrderStore().addTax(r);
        }
    }

}
