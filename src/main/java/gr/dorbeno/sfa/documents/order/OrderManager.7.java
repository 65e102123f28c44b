package gr.dorbeno.sfa.documents.order;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.order.listcommands.DiscountsDetailsView_Header;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.order.store.items.StoreItemsUpdater;
import gr.dorbeno.sfa.modules.my_data.MyDataModule;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ApplyExtraDiscountCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.DisplayHeaderDiscountsCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.DisplaySummaryCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.RevertExtraDiscountCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.BaseCommandListener;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

public class OrderManager extends DocumentManager {
    private Boolean fastDocument;
    private Boolean transformedDocument;
    private Boolean withoutTrTrack;
    private HashMap<String, Double> initialDiscounts = new HashMap<>();

    /**
     * Fills HeaderDiscountPerc and HeaderDiscountValue on the context row from the store's header
     * discount entry.
     */
    private void calculateHeaderDiscount(BigDecimal discountValue, BigDecimal remainingValue) {
        OrderStore orderStore = getOrderStore();
        if (orderStore != null && orderStore.getHeaderDiscountData() != null
                && orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null) {
            if (orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt())
                    .getDiscountPercent() == null) {
                // A null percent is written as an empty string, not null, so readers of
                // HeaderDiscountPerc must accept a String as well as a number.
                mContextRow.put("HeaderDiscountPerc", "");
            } else if (orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt())
                    .getDiscountKind() == 1) {
                mContextRow.put("HeaderDiscountPerc",
                        orderStore.getHeaderDiscountData().getDiscountDetails()
                                .get(DiscountType.HEADER_DISCOUNT.toInt()).getDiscountPercent());
            } else {
                // percentage of the discount value over the value before the discount
                BigDecimal percentage = remainingValue.compareTo(BigDecimal.ZERO) != 0
                        ? discountValue.multiply(new BigDecimal(100))
                        .divide(remainingValue.add(discountValue), RoundingMode.HALF_UP)
                        .setScale(2, RoundingMode.HALF_UP)
                        : BigDecimal.ZERO;
                mContextRow.put("HeaderDiscountPerc", percentage);
            }
            // The value shown is the discountValue argument, not the one stored in the header
            // details; the stored one is checked only for null.
            if (orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt())
                    .getDiscountValue() == null) {
                mContextRow.put("HeaderDiscountValue", "");
            } else {
                mContextRow.put("HeaderDiscountValue", discountValue);
            }
        } else {
            mContextRow.put("HeaderDiscountPerc", "");
            mContextRow.put("HeaderDiscountValue", "");
        }
    }

    /**
     * Returns zero when the item or its header discount details are null, so callers can add the
     * result without null checks.
     */
    private BigDecimal calculateHeaderDiscountLineValue(OrderStoreItem item) {
        if (item != null && item.getHeaderDiscountDetails() != null) {
            return item.getHeaderDiscountDetails().getDiscountValue();
        }
        return new BigDecimal(0);
    }

    private void checkAllowOrderCalculation() {
        // The commercial policy menu item is shown only while the document is not yet calculated
        // and is still editable.
        setOrderCalculationAllowed(!documentIsCalculated() && canEditDocument());
    }

    public boolean isCustomerNew() {
        Object customer;

        // The live widget value is read while the detail view exists; otherwise the value saved on
        // the context row is used.
        if (mDetailsFragment != null && mDetailsFragment.getDetailView() != null) {
            customer = getWidgetValue("customer");
        } else {
            customer = mContextRow.getString("CustomerId");
        }

        if (customer instanceof String && !TextUtils.isEmpty(((String) customer))) {
            RecordStatus recordStatus = RecordStatusHandler.getStatusOfRecord(mDocumentScreen, "Customers", "CustomerId", ((String) customer));
            // Customers with status NEW or SUBMITTED count as new; any other status, a blank id or
            // a non-String value gives false.
            return recordStatus == RecordStatus.NEW || recordStatus == RecordStatus.SUBMITTED;
        }

        return false;
    }

    public boolean isDeliverable() {
        // A document is deliverable only when it is printed, registered (status above zero) and
        // its shipping method uses tracking.
        boolean isPrinted = mContextRow.getInt("IsPrinted") == 1;
        boolean isRegistered = mContextRow.getInt("InvoiceRegStatus") > 0;
        boolean withoutTrTrack = withoutTracking();

        return isPrinted && isRegistered && !withoutTrTrack;
    }

    /**
     * Records the fast flag and the created ids and entry status. When value is true, every
     * user-defined field on the header and on each stored line is nulled and header discounts are
     * cleared.
     */
    private void setIsFastDocument(boolean value, String coetId, String dnumId, int entryStatus) {
        fastDocument = value;
        mContextRow.put("DrugstoreCreatedCoetId", coetId);
        mContextRow.put("DrugstoreCreatedDnumId", dnumId);
        mContextRow.put("EntryStatus", Integer.valueOf(entryStatus));
        if (value) {
            mContextRow.put("StringField1", null);
            mContextRow.put("StringField2", null);
            mContextRow.put("StringField3", null);
            mContextRow.put("StringField4", null);
            mContextRow.put("StringField5", null);
            mContextRow.put("StringField6", null);
            mContextRow.put("StringField7", null);
            mContextRow.put("FloatField1", null);
            mContextRow.put("FloatField2", null);
            mContextRow.put("FloatField3", null);
            mContextRow.put("FloatField4", null);
            mContextRow.put("FloatField5", null);
            mContextRow.put("FloatField6", null);
            mContextRow.put("FloatField7", null);
            mContextRow.put("LookupField1", null);
            mContextRow.put("LookupField2", null);
            mContextRow.put("LookupField3", null);
            mContextRow.put("LookupField4", null);
            mContextRow.put("LookupField5", null);
            mContextRow.put("LookupField6", null);
            mContextRow.put("LookupField7", null);
            mContextRow.put("DateField1", null);
            mContextRow.put("DateField2", null);
            mContextRow.put("DateField3", null);
            mContextRow.put("DateField4", null);
            mContextRow.put("BooleanField1", null);
            mContextRow.put("BooleanField2", null);
            mContextRow.put("BooleanField3", null);
            mContextRow.put("BooleanField4", null);
            OrderStore orderStore = getOrderStore();
            if (orderStore != null) {
                orderStore.clearHeaderDiscountsFromHeader();
                for (OrderStoreItem item : orderStore.getOrderStoredItems()) {
                    // The last argument false is passed for every field of every line here.
                    orderStore.change(item, "StringField1", null, false);
                    orderStore.change(item, "StringField2", null, false);
                    orderStore.change(item, "StringField3", null, false);
                    orderStore.change(item, "StringField4", null, false);
                    orderStore.change(item, "StringField5", null, false);
                    orderStore.change(item, "StringField6", null, false);
                    orderStore.change(item, "StringField7", null, false);
                    orderStore.change(item, "FloatField1", null, false);
                    orderStore.change(item, "FloatField2", null, false);
                    orderStore.change(item, "FloatField3", null, false);
                    orderStore.change(item, "FloatField4", null, false);
                    orderStore.change(item, "FloatField5", null, false);
                    orderStore.change(item, "FloatField6", null, false);
                    orderStore.change(item, "FloatField7", null, false);
                    orderStore.change(item, "LookupField1", null, false);
                    orderStore.change(item, "LookupField2", null, false);
                    orderStore.change(item, "LookupField3", null, false);
                    orderStore.change(item, "LookupField4", null, false);
                    orderStore.change(item, "LookupField5", null, false);
                    orderStore.change(item, "LookupField6", null, false);
                    orderStore.change(item, "LookupField7", null, false);
                    orderStore.change(item, "DateField1", null, false);
                    orderStore.change(item, "DateField2", null, false);
                    orderStore.change(item, "DateField3", null, false);
                    orderStore.change(item, "DateField4", null, false);
                    orderStore.change(item, "BooleanField1", null, false);
                    orderStore.change(item, "BooleanField2", null, false);
                    orderStore.change(item, "BooleanField3", null, false);
                    orderStore.change(item, "BooleanField4", null, false);
                }
            }
        }
    }

    public boolean isTransformedDocument() {
        // Cached after the first successful query. If the query throws, the field stays null, so
        // the query is retried on the next call and false is returned meanwhile.
        if (transformedDocument == null) {
            String documentId = DatabaseUtils.sqlEscapeString(String.valueOf(mDocumentID));
            // The document counts as transformed when it is the source of any relation, or the
            // target of a relation with a non-zero RelationType whose ExtRelationType is above 1
            // or null.
            String sql = "SELECT Count(*) transformed FROM EntriesRelations WHERE FromDocumentId = "
                    + documentId
                    + " OR (ToDocumentId = "
                    + documentId
                    + " AND RelationType <> 0 AND (ExtRelationType > 1 OR ExtRelationType IS NULL)) ";
            try {
                transformedDocument = (new SingleLineQueryResult().executeQuery(sql).getInt() >= 1);
            } catch (Exception e) {
                /* ignore */
            }
        }

        return transformedDocument != null && transformedDocument;
    }

    public boolean isFastDocument() {
        // Cached like transformedDocument. While the docType widget is empty nothing is cached, so
        // the check runs again once a type is chosen.
        if (fastDocument == null) {
            Object fastDoc = getWidgetValue("docType");
            if (fastDoc != null) {
                String sql = "SELECT cet.FastEntry fastDoc FROM DocTypes dt " +
                        " LEFT JOIN CommEntryTypes cet ON cet.id = dt.DocTypeId AND cet.CompanyId = dt.CompanyId " +
                        "WHERE dt.DocTypeId = " + DatabaseUtils.sqlEscapeString(fastDoc.toString());
                try {
                    // Only a FastEntry value of exactly 1 makes the document fast.
                    fastDocument = (new SingleLineQueryResult().executeQuery(sql).getInt() == 1);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }

        return fastDocument != null && fastDocument;
    }

    /**
     * Cached once the query succeeds. A later change of shipping method is not picked up after
     * that.
     */
    boolean withoutTracking() {
        if (withoutTrTrack == null) {
            // The shippingMethod widget value takes priority, with the saved ShippingMethodId used
            // when the widget returns null.
            Object shippingMethod = getWidgetValue("shippingMethod");
            if (shippingMethod == null) {
                shippingMethod = mContextRow.getString("ShippingMethodId");
            }
            if (shippingMethod != null) {
                String sql = "SELECT withoutTrTrack FROM ShippingMethods WHERE ShippingMethodId = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(shippingMethod)) + " ";
                try {
                    withoutTrTrack = (new SingleLineQueryResult().executeQuery(sql).getInt() == 1);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }
        return withoutTrTrack != null && withoutTrTrack;
    }

    private void setOrderCalculationAllowed(boolean allowCalculation) {
        mDocumentScreen.setVisibilityOfCommercialPolicyMenuItem(allowCalculation);
    }

    public void markPrinted() {
        // The context row is set to printed only if the update does not throw, but the document
        // state is refreshed in either case.
        final String sql = "UPDATE Documents SET IsPrinted = 1 WHERE DocumentId ="
                + DatabaseUtils.sqlEscapeString(String.valueOf(mDocumentID));

        try {
            new SingleLineQueryResult().executeQuery(sql);
            mContextRow.put("IsPrinted", Integer.valueOf(1));
        } catch (Exception e) {
            /* ignore */
        } finally {
            updateDocumentState();
        }
    }

    public void markDelivered(int status) {
        try {
            // getGetOrThrow makes a failed update throw, so InvoiceRegStatus on the row changes
            // only on success; the state refresh always runs.
            MyDataModule.INSTANCE.updateRegStatus(mDocumentScreen, mDocumentID, status).getGetOrThrow();
            mContextRow.put("InvoiceRegStatus", Integer.valueOf(status));
        } catch (Exception e) {
            /* ignore */
        } finally {
            updateDocumentState();
        }
    }

    public boolean extraDiscountsAreEnabled() {
        final String sql = "SELECT cus.ExtraDiscountsEnabled FROM ConfigUserSettings cus INNER JOIN User u ON cus.UserId = u.ID " +
                "WHERE cus.CompanyId = " + DatabaseUtils.sqlEscapeString(String.valueOf(mContextRow.getString("CompanyId")))
                + " AND cus.UserId = u.ID";

        // The query has no user filter beyond the join; the first row returned decides, and only
        // the value 1 enables extra discounts.
        return new SingleLineQueryResult().executeQuery(sql).getInt() == 1;
    }

    @Override
    public Store createStore() {
        return new OrderStore(getListKey());
    }

    private OrderStore getOrderStore() {
        // Null when the base store is missing or is not an OrderStore; every caller checks for
        // this.
        Store store = super.getStore();
        return store instanceof OrderStore ? (OrderStore) store : null;
    }

    public void displayHeaderDiscounts() {
        try {
            OrderStore orderStore = getOrderStore();
            if (orderStore != null) {
                // Throws if the header discount data is null; the catch below reports it as an
                // error.
                int availableDiscounts = orderStore.getHeaderDiscountData().getDiscountDetails().size();
                if (availableDiscounts > 0) {
                    DiscountsDetailsView_Header.newInstance(orderStore)
                            .show(mDocumentScreen.getSupportFragmentManager(), "discount_details_header");
                } else {
                    mVm.showMessage("Δεν υπάρχουν εκπτώσεις κεφαλίδας", "Εκπτώσεις κεφαλίδας");
                }
            }
        } catch (Exception e) { mVm.reportError(e); }
    }

    public void showMultiDiscountDialog() {
        try {
            boolean optionEnabled = extraDiscountsAreEnabled();
            boolean isFastDoc = isFastDocument();
            OrderStore store = getOrderStore();
            if (store == null) {
                return;
            }
            // User discounts are refused when the setting is off or the document is fast.
            if (!optionEnabled || isFastDoc) {
                mVm.showWarning("Η τρέχουσα διαμόρφωση δεν επιτρέπει τις εκπτώσεις χρήστη");
                return;
            }
            ArrayList<StoreItem> selectedItems = store.getSelectedItems();
            ArrayList<String> lineGids = new ArrayList<>();
            for (StoreItem item : selectedItems) {
                // Selected items without a linegid are skipped; if none remain, the user is asked
                // to select at least one item.
                String lineGid = item.getData().getString("linegid");
                if (lineGid != null) {
                    lineGids.add(lineGid);
                }
            }

            if (lineGids.isEmpty()) {
                mVm.showToast("Παρακαλώ επιλέξτε τουλάχιστον ένα είδος από τη λίστα");
            } else {
                mVm.getCommand().postValue(new DocumentScreenCommand.ShowMassDiscountDialog(lineGids));
            }
        } catch (Exception e) {
            mVm.reportError(e);
        }
    }

    /**
     * A zero percentage leaves that extra discount untouched instead of clearing it.
     * BigDecimal.equals also compares scale, so 0.00 does not match ZERO and is stored as a
     * discount.
     */
    public boolean setMultipleDiscountsToStore(List<String> lineGids, BigDecimal extra1DiscountPercentage, BigDecimal extra2DiscountPercentage) {
        OrderStore orderStore = getOrderStore();
        if (orderStore == null) {
            return false;
        }

        for (String lineGid : lineGids) {
            // Assumes every gid is in the store; an unknown gid makes item null and the loop
            // throws.
            OrderStoreItem item = (OrderStoreItem) orderStore.getItem(lineGid);
            if (!BigDecimal.ZERO.equals(extra1DiscountPercentage)) {
                LineDiscountDetails extra1details = new LineDiscountDetails();
                extra1details.setDiscountPercent(extra1DiscountPercentage);
                // Only the percent and kind 1 are set; the value and VAT amounts start at zero.
                extra1details.setDiscountValue(BigDecimal.ZERO);
                extra1details.setDiscountVATValue(BigDecimal.ZERO);
                extra1details.setDiscountTypeId(DiscountType.EXTRA1_DISCOUNT.toInt());
                extra1details.setDiscountKind(1);
                item.getLineDiscountData().getDiscountDetails().put(DiscountType.EXTRA1_DISCOUNT.toInt(), extra1details);
            }

            if (!BigDecimal.ZERO.equals(extra2DiscountPercentage)) {
                LineDiscountDetails extra2details = new LineDiscountDetails();
                extra2details.setDiscountPercent(extra2DiscountPercentage);
                extra2details.setDiscountValue(BigDecimal.ZERO);
                extra2details.setDiscountVATValue(BigDecimal.ZERO);
                extra2details.setDiscountTypeId(DiscountType.EXTRA2_DISCOUNT.toInt());
                extra2details.setDiscountKind(1);
                item.getLineDiscountData().getDiscountDetails().put(DiscountType.EXTRA2_DISCOUNT.toInt(), extra2details);
            }

            // Each changed line notifies listeners separately so the list redraws it.
            orderStore.notifyListeners(ChangeType.CHANGE, item.getData());
        }

        // Multi-select ends only after all lines are updated. Leaving it turns the footer commands
        // back on.
        setMultiSelect(false);

        return true;
    }

    private StoreItemsUpdater createStoreItemUpdater() {
        CursorRow row = gatherData();
        // Items are updated only when the customer, customer site and document type are all set,
        // and only when an UPDATE_ITEMS action is configured.
        if (!shouldUpdateItems(row)) {
            return null;
        }
        OrderStore orderStore = getOrderStore();
        ContextAction updateItemsCommand = getUpdateItemsCommand();
        if (orderStore == null || updateItemsCommand == null) {
            return null;
        }
        return new StoreItemsUpdater(orderStore, row, updateItemsCommand);
    }

    private boolean shouldUpdateItems(CursorRow row) {
        return !row.isNull("o.CustomerId") && !row.isNull("o.CustomerSiteId") && !row.isNull("o.DocumentTypeId");
    }

    private ContextAction getUpdateItemsCommand() {
        for (ContextAction action : mDocumentCommand.getActions()) {
            // Returns the first action whose command is UPDATE_ITEMS; later matches are ignored.
            if ("UPDATE_ITEMS".equals(action.command)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public String getSuccessString() {
        return "Το παραστατικό αποθηκεύτηκε";
    }

    @Override
    public boolean canSaveOnline() {
        return true;
    }

    @Override
    public String getListKey() {
        // Lines are keyed by linegid, which is the same key used to look them up in
        // setMultipleDiscountsToStore.
        return "linegid";
    }

    @Override
    protected void loadTaxes() {
        try {
            OrderStore store = getOrderStore();
            if (store == null) {
                return;
            }
            // Existing taxes are cleared before the reload so rows are not added twice.
            store.clearTaxes();

            MainDBHelper helper = new MainDBHelper(mDocumentScreen);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM DocumentTaxes WHERE DocumentId=?", new String[]{mDocumentID});

            while (cursor.moveToNext()) {
                CursorRow row = CursorUtils.getRow(cursor);
                store.addTax(row);
            }
            // If the query or an addTax call throws, the cursor and database are not closed here,
            // and the error is ignored.
            cursor.close();

            db.close();
            helper.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        mFooterView.allowCommands(!multiSelect);
        mVm.getCommand().postValue(new DocumentScreenCommand.SetMultiSelectMode(multiSelect));
    }

    @Override
    protected boolean isUDFReadOnly(int status) {
        // User-defined fields are read-only for submitted and final records, and for fast
        // documents whatever their status.
        return status == RecordStatus.SUBMITTED.getValue()
                || status == RecordStatus.FINAL.getValue()
                || status == RecordStatus.OFFLINE_FINAL.getValue()
                || isFastDocument();
    }

    private void updateDetailEditable() {
        Store store = getStore();
        if (store == null) {
            return;
        }
        // the document type can only change while the document has no lines
        boolean hasItems = !store.getStoredItems(true).isEmpty();
        mDetailsFragment.getDetailView().setEditable(!hasItems, "docType");
    }

    public void updateFastPolicy(String documentLineId, String applyDrulId, String applyDscnId) {
        OrderStore orderStore = getOrderStore();
        if (orderStore == null) {
            return;
        }
        try {
            // Searches lines including the flag-true set and matches DocumentLineId ignoring case.
            // A null documentLineId throws inside the catch and is reported.
            OrderStoreItem item = CollectionsKt.firstOrNull(orderStore.getOrderStoredItems(true),
                    storedItem -> documentLineId.equalsIgnoreCase(storedItem.getData().getString("DocumentLineId")));
            if (item == null) {
                return;
            }
            // Writes to the source row, not the item data, and no listener is notified.
            item.getData().getSourceRow().put("ApplyDrulId", applyDrulId);
            item.getData().getSourceRow().put("ApplyDscnId", applyDscnId);
        } catch (Throwable e) {
            mVm.reportError(e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults, Activity activity) {}

    private class OrderFooterCommandListener extends BaseCommandListener {

        OrderFooterCommandListener(Context context, Store store) {
            super(context, store);
        }

        @Override
        protected boolean executeLocalListItemCommand(ListItemCommand command) {
            // Returning true marks the command as handled here. The revert command receives the
            // discounts saved by the last ApplyExtraDiscountCommand.
            if (command instanceof RevertExtraDiscountCommand) {
                ((RevertExtraDiscountCommand) command).setInitialDiscounts(OrderManager.this.initialDiscounts);
                return true;
            }
            if (command instanceof DisplaySummaryCommand) {
                if (OrderManager.this.mDocumentTotalsView.getVisibility() == View.VISIBLE) {
                    OrderManager.this.mDocumentTotalsView.setVisibility(View.GONE);
                } else {
                    OrderManager.this.mDocumentTotalsView.setVisibility(View.VISIBLE);
                }
                return true;
            }
            // The header discounts are shown, but false is still returned, so the command is also
            // passed on for its usual handling.
            if (command instanceof DisplayHeaderDiscountsCommand) {
                OrderManager.this.displayHeaderDiscounts();
            }

            return false;
        }

        @Override
        protected void onListItemCommandFinished(ListItemCommand command) {
            if (command instanceof ApplyExtraDiscountCommand) {
                // Replaces the saved discounts with the result of this apply, so a later revert
                // restores the state from before the most recent apply.
                OrderManager.this.initialDiscounts = ((ApplyExtraDiscountCommand) command).getResult();
                OrderManager.this.getAdapter().refresh();
            } else if (command instanceof RevertExtraDiscountCommand) {
                OrderManager.this.getAdapter().refresh();
            }
        }

        /**
         * @param store the mStore to set
         */
        public void setStore(Store store) {
            this.mStore = store;
        }
    }
}
