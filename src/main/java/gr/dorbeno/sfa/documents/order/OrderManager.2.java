package gr.dorbeno.sfa.documents.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.order.items.ItemDataTransformer;
import gr.dorbeno.sfa.documents.order.save.OrderSaveHandler;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.utils.CommercialPolicyHandler;
import gr.dorbeno.sfa.documents.utils.OrderDataSet;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.utils.StringExtKt;
import java.util.ArrayList;
import java.util.List;

public class OrderManager extends DocumentManager {

    private final OrderNumberingHandler mOrderNumberingHandler;

    private final OrderSaveHandler saveHandler;

    private boolean hasSavedNumbering;

    public final CommercialPolicyHandler commercialPolicyHandler;

    private int findPriceDecsByCustomer(String customer) {
        //Get a reference to the readable version of the database class
        try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase database = helper.getReadableDatabase()) {
            int res = 2;
            String sql = "select curr.PriceDecs \n" +
                    " from Customers cust inner join Currencies curr on cust.CurrencyID = curr.CurrencyID \n" +
                    " where cust.CustomerId = '" + String.valueOf(customer).replace("'", "''") + "'";

            try (Cursor cur = database.rawQuery(sql, null)) {
                // Any customer id that matches zero rows or more than one row keeps the default of
                // 2 decimals rather than picking one row's value.
                if (cur.getCount() != 1) {
                    return res;
                }

                SingleLineQueryResult slr = new SingleLineQueryResult();
                // The query is run a second time through SingleLineQueryResult; the cursor above
                // only serves to check that exactly one row exists.
                res = slr.executeQuery(sql).getInt();

            } catch (Exception e) {
                // the default precision is kept when the lookup fails
            }

            return res;
        }
    }

    private int findValueDecsByCustomer(String customer) {
        // Two decimals is the value returned whenever the currency lookup is ambiguous or throws.
        int res = 2;
        //Get a reference to the readable version of the database class
        try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase database = helper.getReadableDatabase()) {
            String sql = "select curr.ValueDecs \n" +
                    " from Customers cust inner join Currencies curr on cust.CurrencyID = curr.CurrencyID \n" +
                    " where cust.CustomerId = '" + String.valueOf(customer).replace("'", "''") + "'";

            try (Cursor cur = database.rawQuery(sql, null)) {
                if (cur.getCount() != 1) {
                    return res;
                }

                SingleLineQueryResult slr = new SingleLineQueryResult();
                res = slr.executeQuery(sql).getInt();
            }

        } catch (Exception e) {
            // the default precision is kept when the lookup fails
        }

        return res;
    }

    private List<CursorRow> transformOrderItemData(CursorRow rowToTransform) {
        ItemDataTransformer transformer = ItemDataTransformer.getInstance(mItemInsertMode);
        // When no transformer exists for the current insert mode, an empty list is returned and
        // nothing is transformed.
        if (transformer == null) {
            return new ArrayList<>();
        }
        return transformer.transformData(rowToTransform);
    }

    @Override
    public boolean checkDocumentValidForSave(boolean isFuel, boolean isCalledFromSave) {
        // The base checks run first; any failure there stops the order checks.
        if (!super.checkDocumentValidForSave(isFuel, isCalledFromSave)) {
            return false;
        }

        OrderStore store = getOrderStore();

        // The header is gathered here and then again for the data set below; both come from the
        // same gatherData call.
        CursorRow orderHeader = gatherData();

        OrderChecker orderChecker = (OrderChecker) checker;
        OrderDataSet orderUtil = OrderDataSet.fromOrder(gatherData(), store, mDocumentID);

        if (!orderChecker.isContractValid(orderHeader, mContextRow)) {
            mVm.showWarning("Η επιλεγμένη σύμβαση έχει λήξει. Η παραγγελία δεν μπορεί να αποθηκευτεί.");
            return false;
        }

        if (orderChecker.orderShouldCheckBalance(mPassedParams)) {
            List<String> itemsNotEnough = orderChecker.itemsWithNotEnoughBalance(orderUtil.getLines());
            if (!itemsNotEnough.isEmpty()) {
                String strMsg = StringExtKt.toString(itemsNotEnough, ",");
                mVm.showWarning("Δεν υπάρχει επαρκές υπόλοιπο για την ολοκλήρωση της παραγγελίας\n%s", new String[]{strMsg});
                return false;
            }
        }

        // A calculated document may only be saved locally on the fuel path; otherwise the
        // calculation must be undone first.
        if (!isFuel && documentIsCalculated()) {
            mVm.showWarning("Δεν είναι επιτρεπτή η τοπική αποθήκευση ενός υπολογισμένου παραστατικού.\n" +
                    "Θα πρέπει πρώτα να αναιρεθεί ο υπολογισμός");
            return false;
        }

        if (isFuel && !orderChecker.areFuelDataFilled(orderHeader, orderUtil.getLines())) {
            mVm.showWarning("Δεν έχετε συμπληρώσει όλα τα δεδομένα καυσίμων");
            return false;
        }

        if (isFuel && !orderChecker.isFuelDocumentCorrect(orderHeader, orderUtil.getLines())) {
            mVm.showWarning("Έχετε δηλώσει πάνω από ένα τύπο καυσίμων");
            return false;
        }

        if (isFuel && orderChecker.hasRequiredJustification(orderHeader)) {
            mVm.showWarning("Παρακαλώ συμπληρώστε αιτιολογία");
            return false;
        }

        //Check if any item has zero price when it should not be
        if (!isCalledFromSave && !orderChecker.checkForZeroPrice(store)) {
            mVm.showWarning("Σύμφωνα με τον τύπο παραστατικού, οι τιμές των γραμμών δεν επιτρέπεται να είναι μηδενικές");
            return false;
        }

        //Check if any item has zero quantity - when it should not be
        if (!orderChecker.checkForZeroQuantity(store)) {
            mVm.showWarning("Σύμφωνα με τον τύπο παραστατικού, οι ποσότητες των γραμμών δεν επιτρέπεται να είναι μηδενικές");
            return false;
        }

        //Check that every line reaches its minimum quantity (all lines in one go)
        List<String> error = orderChecker.findItemsThatQtyIsLessThanMinQty(orderUtil.getLines());

        // The minimum-quantity result is enforced only for fuel documents; for other documents the
        // list is computed and ignored.
        if (isFuel && !error.isEmpty()) {
            //list the codes of the offending items
            StringBuilder strBuilder = new StringBuilder();
            // The item ids are joined and split again on commas, so an id that contains a comma
            // would not match any line.
            String strCodes = StringExtKt.toString(error, ",");
            // Ids are mapped back to each line's Code for display; every line with a matching
            // ItemId adds one entry.
            for (String itemCode : strCodes.split(",")) {
                for (CursorRow row : orderUtil.getLines()) {
                    if (row.getString("ItemId").equals(itemCode)) {
                        strBuilder.append("\n");
                        strBuilder.append(row.getString("Code"));
                    }
                }
            }

            mVm.showWarning("Η ποσότητα είναι μικρότερη της ελάχιστης %s",
                    new String[]{strBuilder.toString()});
            return false;
        }

        return true;
    }

    @Override
    public boolean documentIsCalculated() {
        return commercialPolicyHandler.getCalculated();
    }

    @Override
    protected void saveDocument(Context context, boolean bCancel, boolean finalCheck, boolean bCopyDocument) {
        // Copying takes priority over cancelling. The Offline type is used for copies, Direct for
        // cancels, and Submit otherwise.
        if (bCopyDocument) {
            saveHandler.save(OrderSaveHandler.SaveType.Offline, finalCheck, isFastDocument());
        } else if (bCancel) {
            saveHandler.save(OrderSaveHandler.SaveType.Direct, finalCheck, isFastDocument());
        } else {
            saveHandler.save(OrderSaveHandler.SaveType.Submit, finalCheck, isFastDocument());
        }
    }

    public void saveWithoutChecks(boolean bCancel, boolean bCopyDocument) {
        if (bCopyDocument) {
            // The trailing true passed with finalCheck true marks this as a save that bypasses the
            // checks in checkDocumentValidForSave.
            saveHandler.save(OrderSaveHandler.SaveType.Offline, true, isFastDocument(), true);
        } else if (bCancel) {
            saveHandler.save(OrderSaveHandler.SaveType.Direct, true, isFastDocument(), true);
        } else {
            saveHandler.save(OrderSaveHandler.SaveType.Submit, true, isFastDocument(), true);
        }
    }

    public void cancelSave() {
        saveHandler.cancel();
    }

    public boolean incrementNumbering(String companyId, String companySiteId, String docType, String deviceId) {
        //save that we have already called incrementNumbering. If user starts over from the beginning
        //the second time we will not increment his numbering
        if (hasSavedNumbering) return true;

        mOrderNumberingHandler.setCompanySiteId(companySiteId);
        mOrderNumberingHandler.setCompanyId(companyId);

        try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase database = helper.getReadableDatabase()) {
            mOrderNumberingHandler.incrementNumbering(database, docType,
                    companyId, companySiteId, deviceId);
            // The flag is set only after the handler returns without throwing, so a failed
            // increment can be retried on the next call.
            hasSavedNumbering = true; //mark that we have called OrderNumberingHandler::incrementNumbering

        } catch (Exception e) {
            // On failure the error is reported and false is returned, and the detail widgets stay
            // editable.
            mVm.reportError(e, true);
            return false;
        }

        // Locking widgets runs after the database block has closed and only on success.
        updateDetailNumbering();
        return true;
    }

    private void updateDetailNumbering() {
        // Nothing is locked until a number has been taken, since the number depends on the chosen
        // docType.
        if (!hasSavedNumbering) return;

        for (DetailItemWidget wd : mDetailsFragment.getDetailView().getWidgets()) {
            // Widgets that are already read-only are skipped.
            if (wd.isReadOnly()) continue;
            // The docType widget and every widget bound to docType become read-only, because
            // changing the document type after numbering would leave the number mismatched.
            if ("docType".equalsIgnoreCase(wd.getName())) {
                wd.setReadOnly(true, true);
            } else {
                String[] bindingParents = wd.getDefinition().getBindingParents();
                if (bindingParents != null) {
                    for (String parent : bindingParents) {
                        if ("docType".equalsIgnoreCase(parent))
                            wd.setReadOnly(true, true);
                    }
                }
            }
        }
    }

    @Override
    public int saveTemp() {
        // A temporary save writes an incomplete document without extra commands; the third
        // argument marks it as temporary.
        return saveToDatabase(false, null, true);
    }

    @Override
    public int saveToDatabase(boolean bDocumentComplete) {
        return saveToDatabase(bDocumentComplete, null, false);
    }

    public int saveToDatabase(boolean bDocumentComplete, List<SqlCommand> mSqlCommands) {
        return saveToDatabase(bDocumentComplete, mSqlCommands, false);
    }
}
