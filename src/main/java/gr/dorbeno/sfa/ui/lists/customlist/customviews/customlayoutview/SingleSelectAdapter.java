/*
 * Allows at most one selected row: choosing a row clears the store, selects the row and redraws
 * the row chosen before it. On selection, a zero quantity may be replaced by a proposed one. That
 * proposal comes from a settings flag, an alternative-unit ratio from the store and, for some
 * entry kinds, a stock balance check. For rows reached by barcode or attribute lookup, makeChanges
 * then queries the alternative-code tables and writes the code, quantity and unit into the row and
 * the store. Listeners are called from selectItem itself, once the store has changed.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.OnStartDragListener;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

public class SingleSelectAdapter extends MultiSelectAdapter {
    /**
     * Last selected adapter position, -1 before any selection; used to redraw that row when
     * another one is chosen.
     */
    private int mSelectedPosition = -1;

    public SingleSelectAdapter(Context context, Cursor cursor, CustomLayoutGroupDefinition layouts, Store store,
            OnStartDragListener dragStartListener, boolean enableDrag, String quantityColumn) {
        super(context, cursor, layouts, store, dragStartListener, enableDrag, quantityColumn);
    }

    @Override
    public void onClick(View view) {
        try {
            int position = mRecyclerView.getChildAdapterPosition(view);
            // Listeners are notified inside selectItem, so no separate notify call follows here.
            selectItem(position, true);
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override
    public void selectItem(int position, boolean notifyDataSetChanged) {
        CursorRow data = getDataAtPosition(position);
        // Without a store nothing happens, not even listener callbacks.
        if (mStore == null) {
            return;
        }

        if (!StringExtKt.isNullOrBlank(mStore.getKey())) {
            String key = data.getString(mStore.getKey());
            boolean selected = false;
            // A null key value skips selection and redraw, but listeners still run and receive a
            // deselection, because selected stays false.
            if (key != null) {
                if (!isSelected(data)) {
                    // Clearing first keeps at most one item in the store.
                    mStore.clearSelectedItems();
                    mStore.selectItem(data);

                    if (mSelectedPosition > -1) {
                        notifyItemChanged(mSelectedPosition);
                    }
                    mSelectedPosition = position;
                    try {
                        // The result is 1 only when the propose-quantity setting is on and
                        // hasAttributes is not "1". Otherwise it is 0, and every proposed quantity
                        // below becomes 0.
                        int proposedQuantity = SFAApplication.getSettings().getProposeQuantity() && !"1".equals(data.getString(
                                "hasAttributes")) ? 1 : 0;
                        if (data.contains(qtyColumn)) {
                            float quantity = data.getFloat(qtyColumn);
                            float alterQuantity = data.getFloat("CAlterQty");
                            boolean isFill = data.getBool("FillAlterMUQuantity");
                            float ratioQuantity;
                            // The ratio is scaled by proposedQuantity. For example, a ratio of 12 gives
                            // 12 when proposedQuantity is 1 and 0 when it is 0.
                            if (alterQuantity > 0 && data.getString("AlterMeunID") != null) {
                                // A positive CAlterQty with an alternative unit gives the ratio
                                // from that quantity. With only FillAlterMUQuantity set, a
                                // quantity of 1 is used instead.
                                ratioQuantity = mStore.calculateBasicRatio(data, "AlterQty", alterQuantity) * proposedQuantity;
                            } else if (isFill && data.getString("AlterMeunID") != null) {
                                ratioQuantity = mStore.calculateBasicRatio(data, "AlterQty", 1) * proposedQuantity;
                            } else {
                                ratioQuantity = proposedQuantity;
                            }
                            // Only an empty quantity is replaced; a nonzero one is kept.
                            if (quantity == 0) {
                                // The commas on both sides keep partial matches out: entryKind "3"
                                // matches ",3," but "30" does not.
                                if (data.getString("entryKind") != null && ",3,4,5,9,20,21,25,"
                                        .contains("," + data.getString("entryKind") + ",")) {
                                    // only propose the quantity when the checked balance covers it
                                    float balance = 0;
                                    if (data.getString("checkedBalance") != null) {
                                        // Non-numeric text makes parseFloat throw into the ignored
                                        // catch, leaving the row selected with no quantity set.
                                        balance = Float.parseFloat(data.getString("checkedBalance"));
                                    }
                                    // A negative balance also lets the quantity through. With a
                                    // ratio of 12, a balance of 5 sets nothing, while a balance of
                                    // 12 or -1 sets 12.
                                    if (balance >= ratioQuantity || balance < 0) {
                                        mStore.setQuantity(data, ratioQuantity);
                                        mStore.change(data, qtyColumn, ratioQuantity);
                                    }
                                } else {
                                    mStore.setQuantity(data, ratioQuantity);
                                    mStore.change(data, qtyColumn, ratioQuantity);
                                }
                                // This runs whenever the quantity was zero, even if the balance
                                // check set nothing.
                                if ((data.getString("SearchedBarcode") != null || data.getString("attrlookupid1")
                                        != null)) {
                                    makeChanges(data, mStore);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached even if the quantity step threw, since those errors are swallowed.
                    selected = true;
                } else {
                    mStore.deselectItem(data);
                }

                notifyItemChanged(position);
            }

            // For each listener, onNoSelection comes first when the store is now empty, then
            // onItemSelected or onItemDeselected with the key column and its value.
            if (mSelectionListenerList != null) {
                for (SelectionListener selectionListener : mSelectionListenerList) {
                    if (mStore.getSelectedItemsSize() == 0) {
                        selectionListener.onNoSelection();
                    }
                    if (selected) {
                        selectionListener.onItemSelected(data, mStore.getKey(), key);
                    } else {
                        selectionListener.onItemDeselected(data, mStore.getKey(), key);
                    }
                }
            }
        }
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Resolves the alternative code of the row and fills in its alternative quantity and measurement unit
    private void makeChanges(CursorRow data, Store store) {
        String newId = null;
        String query;
        SQLiteDatabase db = SFA.getDBHelper().getReadableDatabase();
        // Without an attribute lookup, the searched barcode is the code to match, and any previous
        // AlternativeItemId is cleared from the row.
        if (data.getString("attrlookupid1") == null) {
            data.put("AlternativeItemId", null);
            newId = data.getString("SearchedBarcode");
        } else {
            // Otherwise the code comes from the row's current AlternativeItemId and is used only
            // when exactly one code matches.
            query = "Select iac.Code \n" + "  from ItemAlterCodes iac \n" + "  where iac.ItemAterCodeId = '" +
                    escapeSql(data.getString("AlternativeItemId")) + "'";
            try (Cursor cursor = db.rawQuery(query, null)) {
                // The cursor serves only for the row count; the value itself comes from running
                // the same query again through SingleLineQueryResult.
                if (cursor.getCount() == 1) {
                    newId = new SingleLineQueryResult().executeQuery(query).getString();
                }
            }
        }
        if (newId != null) {
            String idItem = data.getString("ItemId");
            String companyId = data.getString("CompanyId");
            try {
                // LIKE with wildcards on both sides only needs the stored code to contain newId.
                // The details are applied only when exactly one alternative code of this item and
                // company matches.
                query = "Select i.ItemAterCodeId\n FROM ItemAlterCodes i\n" + " WHERE i.ItemId = '" +
                        escapeSql(idItem) + "' and i.Code like '%" + escapeSql(newId) + "%' and CompanyId = '" +
                        escapeSql(companyId) + "'";
                try (Cursor cursor = db.rawQuery(query, null)) {
                    if (cursor.getCount() == 1) {
                        String alterCodeId = new SingleLineQueryResult().executeQuery(query).getString();

                        query = "SELECT a.Quantity\n FROM ItemAlterCodes a\n WHERE a.ItemAterCodeId = '" +
                                escapeSql(alterCodeId) + "'  and CompanyId = '" + escapeSql(companyId) + "'";
                        // The quantity, unit id and unit code each take their own query keyed by
                        // the matched alternative code id.
                        int alterq = new SingleLineQueryResult().executeQuery(query).getInt();

                        query = "SELECT a.MeasurementUnitId\n FROM ItemAlterCodes a\n WHERE a" +
                                ".ItemAterCodeId = '" + escapeSql(alterCodeId) + "' and CompanyId = '" +
                                escapeSql(companyId) + "'";
                        String measurementUnitId = new SingleLineQueryResult().executeQuery(query).getString();

                        query = "SELECT m.Code\n" + " FROM MeasurementUnits m\n" +
                                " WHERE m.MeasurementUnitId = '" + escapeSql(measurementUnitId) + "'";
                        String code = new SingleLineQueryResult().executeQuery(query).getString();

                        // All five values go into the row. Only the unit id, quantity and unit
                        // code are also recorded as store changes.
                        data.put("AlterCode", newId);
                        data.put("AlternativeItemId", alterCodeId);
                        data.put("AlterQty", alterq);
                        data.put("AlterMeunID", measurementUnitId);
                        data.put("MeasurementUnitAMUCode", code);
                        store.change(data, "AlterMeunID", measurementUnitId);
                        store.change(data, "AlterQty", alterq);
                        store.change(data, "MeasurementUnitAMUCode", code);
                    }
                }
            } catch (Exception e) {
                // A failed lookup leaves these row fields as they were, because the puts come
                // after all the queries.
                e.printStackTrace();
            }
        }
    }
}
