package gr.dorbeno.sfa.documents.order;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.order.store.items.StoreItemsUpdater;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import java.util.HashMap;

/**
 * Document manager for orders: reacts to header widget changes by recalculating lines and totals
 * off the UI thread, and keeps dependent header widgets in step with the chosen customer, site and
 * document type.
 */
public class OrderManager extends DocumentManager {

    private final OrderCalculator mCalculator;
    private final OrderNumberingHandler mOrderNumberingHandler;
    private Boolean withoutTrTrack;

    @Override
    protected CommandListener createFooterCommandsListener(){
        return  new OrderFooterCommandListener(mDocumentScreen, getStore());
    }

    /**
     * Returns early when no totals view is attached. Most totals come from mContextRow, while the
     * customer is read from freshly gathered detail data to pick the decimal count.
     */
    private void refreshDocumentTotals(){
        if (mDocumentTotalsView == null){
            return;
        }
        OrderStore store = getOrderStore();
        CursorRow detailRow = gatherData();

        final int valueDecs = findValueDecsByCustomer(detailRow.getString("CustomerId"));
        mDocumentTotalsView.setValueDecs(valueDecs);
        mDocumentTotalsView.setQuantityText(mContextRow.getString("TotalQuantity"));
        mDocumentTotalsView.setNetTotalText(mContextRow.getString("TotAftDiscNetValue"));
        mDocumentTotalsView.setDiscountTotalText(mContextRow.getString("TotalDiscountValue"));
        mDocumentTotalsView.setGrossTotalText(mContextRow.getString("TotalGrossValue"));
        // Payable takes precedence; TotalValue is shown only when Payable is null.
        String total = mContextRow.getString("Payable") != null ? mContextRow.getString("Payable") : mContextRow.getString("TotalValue");
        mDocumentTotalsView.setTotalText(total);
        mDocumentTotalsView.setVatTotalText(mContextRow.getString("TotAftDiscVATValue"));
        // The second argument counts stored items via getOrderStoredItems(true) and falls back to
        // 0 when there is no store.
        mDocumentTotalsView.setTotalDifferentItemsText(String.valueOf(mContextRow.getInt("DifferentOrderItems")), store != null ? store.getOrderStoredItems(true).size() : 0);
        mDocumentTotalsView.setGiftsText(String.valueOf(mContextRow.getString("Gifts")));
        mDocumentTotalsView.setExtraChargesText(mContextRow.getString("TotalExtraChargesValue", "0"));
        mDocumentTotalsView.setExtraChargesVATText(mContextRow.getString("TotalExtraChargesVATValue", "0"));
        mDocumentTotalsView.setTaxesText(mContextRow.getString("TotalTaxValue", "0"));
        mDocumentTotalsView.setTaxesVATText(mContextRow.getString("TotalTaxVATValue", "0"));

        // VATAnalysis is expected to be a HashMap; a missing or differently typed value
        // (ClassCastException) falls back to an empty map instead of failing the refresh.
        try {
            Object vatAnalysis = mContextRow.get("VATAnalysis");
            mDocumentTotalsView.setVatValues((HashMap)vatAnalysis);
        } catch (Exception ignored) {
            mDocumentTotalsView.setVatValues(new HashMap<>());
        }

        // Same fallback for QntAnalysis, so a bad value leaves an empty quantity breakdown.
        try {
            Object vatAnalysis = mContextRow.get("QntAnalysis");
            mDocumentTotalsView.setQuantityValues((HashMap)vatAnalysis);
        } catch (Exception ignored) {
            mDocumentTotalsView.setQuantityValues(new HashMap<>());
        }

        mDocumentTotalsView.showLabels(isFastDocument());
    }

    /**
     * Makes the "payment" widget read-only when the user may not change payment terms and the
     * customer already has one; in every other case, including no matching row, it stays editable.
     * A null customer leaves the widget untouched.
     */
    private void lockPaymentTerm(String customerId) {
        if (customerId == null)
            return;

        boolean lock = false;

        try(MainDBHelper mainDBHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
            SQLiteDatabase db = mainDBHelper.getReadableDatabase()){
            // The subquery yields the customer's PaymentTermId and is joined without a condition,
            // so each settings row carries it; only the first row is read.
            String sqlQuery = "SELECT AllowUserChangePaymentTerm, PaymentTermId \n"+
                    "FROM ConfigUserSettings cus \n" +
                    "INNER JOIN User u ON cus.UserId = u.ID \n" +
                    "JOIN ( \n" +
                    "SELECT PaymentTermId FROM Customers c \n" +
                    "WHERE c.CustomerId = ? \n" +
                    ")";
            try(Cursor cursor = db.rawQuery(sqlQuery, new String[]{customerId})){
                boolean allowUserChangePaymentTerm = false;
                boolean hasCustomerPaymentTerm = false;

                if((cursor != null ) && (cursor.getCount() > 0)){
                    // We expect 1 result
                    cursor.moveToFirst();
                    allowUserChangePaymentTerm = cursor.getInt(cursor.getColumnIndexOrThrow("AllowUserChangePaymentTerm")) == 1;
                    hasCustomerPaymentTerm = cursor.getString(cursor.getColumnIndexOrThrow("PaymentTermId")) != null;
                }

                // Example: AllowUserChangePaymentTerm = 0 and a non-null PaymentTermId gives lock
                // = true; AllowUserChangePaymentTerm = 1 never locks.
                if(!allowUserChangePaymentTerm && hasCustomerPaymentTerm){
                    lock = true;
                }
            }
        }

        // Widget names are matched case-insensitively, and every widget named "payment" gets the
        // same state.
        for(DetailItemWidget widget : mDetailsFragment.getDetailView().getWidgets()){
            if (widget.getName().equalsIgnoreCase("payment")){
                widget.setCurrentEditableState(!lock);
            }
        }
    }

    @Override
    public void onValueChanged(DetailItemWidget widget, String oldVal, String newVal) {
        mVm.setLoading(true);
        ComboItemWidget customerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("customer"));
        ComboItemWidget orderCustomerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderCustomer"));
        ComboItemWidget orderSiteWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderSite"));
        ComboItemWidget sendCustomerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("sendCustomer"));
        ComboItemWidget sendSiteWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("sendSite"));
        TextItemWidget orderedByTaderIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderedByTraderID"));
        TextItemWidget orderedByTaderSiteIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderedByTraderSiteID"));
        TextItemWidget shipToTaderIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("shipToTraderID"));
        TextItemWidget deliveryAddressIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("deliveryAddressId"));
        ComboItemWidget shippingMethodCombo = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("shippingMethod"));
        ComboItemWidget transPurposeCombo = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("transpurpose"));
        TextItemWidget justificationText = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("justification"));

        // Everything below runs on a worker thread; widget reads happen through the references
        // captured above, and every widget write is posted back with runOnUi.
        AsyncThread.Start((context)->{
            OrderStore store = getOrderStore();
            try {
                if (store != null){
                    // The store is locked for the whole recalculation so item edits cannot
                    // interleave with line and header calculations; the finally block always
                    // unlocks it, even when an exception is reported.
                    store.lock();
                }
                CursorRow data = this.gatherData();

                String companyId = data.getString("o.CompanyId");
                String companySiteId = data.getString("o.CompanySiteId");
                String customerId = data.getString("o.CustomerId");
                String customerSiteId = data.getString("o.CustomerSiteId");
                String documentTypeId = data.getString("o.DocumentTypeId");
                String documentNumberingId = data.getString("o.DocumentNumberingId");
                String paymentTermId = data.getString("o.PaymentTermId");
                String contractId = data.getString("o.ContractId");

                // The numbering handler is pointed at the current company and site before
                // numbering is recalculated further down.
                mOrderNumberingHandler.setCompanySiteId(companySiteId);
                mOrderNumberingHandler.setCompanyId(companyId);

                String widgetName = widget.getDefinition().name.toLowerCase();
                // lockPaymentTerm is called directly from this worker thread, so it queries the
                // database and sets widget state off the UI thread.
                if(widgetName.equalsIgnoreCase("customer")){
                    lockPaymentTerm(customerId);
                }
                // widgetName has already been lowercased, so the comparison with "numberingId"
                // only matches because it is case-insensitive.
                if ("doctype".equalsIgnoreCase(widgetName) || "numberingId".equalsIgnoreCase(widgetName)) {
                    // If no DocTypes row matches, the raw type id stays as the title and every
                    // fast-entry setting keeps its default (not fast, nulls, status 0).
                    String desciption = documentTypeId;
                    boolean fastDocument = false;
                    String fastDocTypeId = null;
                    String fastDocNumberingId = null;
                    int fastEntryDefStatus = 0;
                    boolean forceRequiredJustification = false;
                    String transportpurpose = null;
                    try (MainDBHelper mainDBHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
                         SQLiteDatabase db = mainDBHelper.getReadableDatabase();) {

                        // FastEntryDefStatus defaults to 0 in SQL because CommEntryTypes is
                        // left-joined and may have no row.
                        String cursorSQL = "SELECT dt.DocTypeId dtId, (dt.Code || ' - ' || dt.Description) descr, cet.FastEntry fastDoc, cet.FastDocTypeId, cet.FastDocNumberingId, tp.TransportPurposeId, cet.RequiredJustification, ifNull(cet.FastEntryDefStatus,0) as FastEntryDefstatus " +
                                "   FROM DocTypes dt " +
                                "   LEFT JOIN CommEntryTypes cet ON cet.id = dt.DocTypeId AND cet.CompanyId = dt.CompanyId" +
                                "  LEFT JOIN TransportPurpose tp ON tp.TransportPurposeId = dt.TransportPurposeId " +
                                "  WHERE dtId = ?";


                        try (Cursor cursor = db.rawQuery(cursorSQL, new String[]{String.valueOf(documentTypeId)})) {
                            if ((cursor != null) && (cursor.getCount() > 0)) {
                                // We expect 1 result
                                cursor.moveToFirst();

                                fastDocument = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("fastDoc")));
                                desciption = cursor.getString(cursor.getColumnIndexOrThrow("descr"));
                                final int fastDocTypeIdIndex = cursor.getColumnIndexOrThrow("FastDocTypeId");
                                final int fastDocNumberingIdIndex = cursor.getColumnIndexOrThrow("FastDocNumberingId");
                                final int fastEntryDefStatusIndex = cursor.getColumnIndexOrThrow("FastEntryDefstatus");
                                // Fast-entry type, numbering and status are taken only when the
                                // type is flagged fast; otherwise they stay null or 0 even when
                                // the columns hold values.
                                fastDocTypeId = fastDocument && !cursor.isNull(fastDocTypeIdIndex) ? cursor.getString(fastDocTypeIdIndex) : null;
                                fastDocNumberingId = fastDocument && !cursor.isNull(fastDocNumberingIdIndex) ? cursor.getString(fastDocNumberingIdIndex) : null;
                                fastEntryDefStatus = fastDocument ? cursor.getInt(fastEntryDefStatusIndex) : 0;
                                transportpurpose = cursor.getString(cursor.getColumnIndexOrThrow("TransportPurposeId"));
                                forceRequiredJustification = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("RequiredJustification")));
                            }

                        }
                    }

                    // Copied into final locals so the UI lambda can capture them.
                    final String title = desciption;
                    final String transportPurpose = transportpurpose;
                    final boolean forceJustification = forceRequiredJustification;
                    context.runOnUi(()->{
                        mDocumentScreen.setTitle(title);
                        if (transPurposeCombo != null){
                            transPurposeCombo.setValue(transportPurpose);
                        }
                        if (justificationText != null){
                            justificationText.forceRequired(forceJustification);
                        }
                    });
                    // This runs on the worker thread, separate from the title update posted just
                    // above.
                    setIsFastDocument(fastDocument, fastDocTypeId, fastDocNumberingId, fastEntryDefStatus);

                }


                // The calculator must receive the current header ids and the store before clear()
                // and the line calculations that follow.
                mCalculator
                    .setDocumentTypeId(documentTypeId)
                    .setPaymentTermId(paymentTermId).setContractId(contractId)
                    .setCompanyId(companyId).setCompanySiteId(companySiteId).setCustomerSiteId(customerSiteId).setCustomerId(customerId)
                    .setDocumentId(mDocumentID).setStore(store);

                // Numbering and the allow-calculation check are posted to the UI thread, so they
                // may run after the recalculation below has started.
                mCalculator.clear();
                context.runOnUi(()->{
                    calculateOrderNumbering(documentTypeId, companyId, companySiteId, documentNumberingId);
                });
                context.runOnUi(OrderManager.this::checkAllowOrderCalculation);
                // When the document cannot be edited, nothing is recalculated and no dependent
                // widgets are updated; only the CalcId reset below still applies.
                if (canEditDocument()) {
                    if (store != null) {
                        // Header discounts are removed before lines are recalculated, so repeated
                        // edits do not stack them; those with code 102 are kept.
                        store.clearHeaderDiscountsFromHeaderExcluding(102);
                        store.clearHeaderDiscountsFromLines();
                        // Every line is recalculated first, because the header totals are built
                        // from the line results.
                        for (OrderStoreItem item : store.getOrderStoredItems()){
                            mCalculator.performLineCalculations(item);
                        }
                        mCalculator.performHeaderCalculations();
                        calculateHeaderData();
                        context.runOnUi(()->{
                            refreshDocumentTotals();
                            refreshFooter();
                        });
                        context.runOnUi(()-> {
                            final DocumentListAdapter adapter = getAdapter();
                            if (adapter != null)
                                adapter.refresh();
                        });

                    }
                    if ("customer".equals(widgetName)) {
                        checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(context, customerId);
                        if (sendCustomerWidget != null) {
                            // A dependent customer field is overwritten only while the user has
                            // not changed it by hand.
                            if(!sendCustomerWidget.changedByUser)
                            {
                                context.runOnUi(() -> {
                                    sendCustomerWidget.setValue(customerId);
                                });
                            }
                        }
                        if (orderCustomerWidget != null) {
                            if(!orderCustomerWidget.changedByUser)
                            {
                                context.runOnUi(() -> {
                                    orderCustomerWidget.setValue(customerId);
                                });
                            }
                        }
                    } else if ("contract".equals(widgetName)) {
                        checkPaymentTermBecauseOfContractSelection(context, widget);
                    }
                    else if("site".equalsIgnoreCase(widgetName) && widget instanceof ComboItemWidget && customerWidget != null){
                        boolean sendSite = false;
                        boolean orderSite= false;
                        Object siteVal = widget.getValue();
                        Object customerVal = customerWidget.getValue();

                        if (sendCustomerWidget != null && sendSiteWidget != null) {
                            Object customerToSendSiteVal = sendCustomerWidget.getValue();
                            if(customerVal != null && customerToSendSiteVal != null && customerVal.toString().equalsIgnoreCase(customerToSendSiteVal.toString()))
                                if(!sendSiteWidget.changedByUser)
                                    sendSite = true;
                        }
                        if(orderCustomerWidget != null && orderSiteWidget != null){
                            Object orderCustomer = orderCustomerWidget.getValue();
                            if(customerVal != null && orderCustomer != null && customerVal.toString().equalsIgnoreCase(orderCustomer.toString()))
                                if(!orderSiteWidget.changedByUser)
                                    orderSite = true;
                        }

                        if(orderSite || sendSite) {
                            final boolean setSendSite = sendSite;
                            final boolean setOrderSite = orderSite;
                            context.runOnUi(() -> {
                                if (setSendSite) {
                                    // A null site clears the dependent widget instead of leaving
                                    // the previous value.
                                    sendSiteWidget.setValue(siteVal == null ? null : siteVal.toString());
                                }

                                if (setOrderSite) {
                                    orderSiteWidget.setValue(siteVal == null ? null : siteVal.toString());
                                }

                            }, 300L);
                        }

                        // Quotes are doubled so the ids can be embedded in the SQL literals
                        String safeCustomerId = String.valueOf(customerId).replace("'", "''");
                        // String.valueOf turns a null id into the text "null", so the queries find
                        // no row instead of failing.
                        String safeCustomerSiteId = String.valueOf(customerSiteId).replace("'", "''");

                        //Logic for shipping methods
                        String valCustomerSites = new SingleLineQueryResult().executeQuerySingleColumn("SELECT ShippingMethodId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");
                        // The shipping method is taken from the customer site and only set when
                        // one exists; withoutTrTrack is reset together with it.
                        if(shippingMethodCombo != null && valCustomerSites != null){
                            context.runOnUi(()-> {
                                shippingMethodCombo.setValue(valCustomerSites);
                            });
                            withoutTrTrack = null;
                        }

                        //Logic for tr. tracking
                        String orderedByTaderIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderId FROM Customers WHERE CustomerId = '" + safeCustomerId + "'");
                        String orderedByTaderSiteIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderSiteId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");
                        String shipToTaderIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderId FROM Customers WHERE CustomerId = '" + safeCustomerId + "'");
                        String deliveryAddressIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderSiteId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");

                        // Each trader field is written only when its lookup returned a value, so a
                        // missing row keeps the value already shown.
                        context.runOnUi(()->{
                            if(orderedByTaderIDWidget != null && orderedByTaderIDToSetVal != null)
                                orderedByTaderIDWidget.setValue(orderedByTaderIDToSetVal);
                            if(orderedByTaderSiteIDWidget != null && orderedByTaderSiteIDToSetVal != null)
                                orderedByTaderSiteIDWidget.setValue(orderedByTaderSiteIDToSetVal);
                            if(shipToTaderIDWidget != null && shipToTaderIDToSetVal != null)
                                shipToTaderIDWidget.setValue(shipToTaderIDToSetVal);
                            if(deliveryAddressIDWidget != null && deliveryAddressIDToSetVal != null)
                                deliveryAddressIDWidget.setValue(deliveryAddressIDToSetVal);
                        });
                    }
                    // Changing customer, site, document type or warehouse can affect item data, so
                    // stored items are refreshed afterwards.
                    if(widgetName.equals("customer") || widgetName.equals("site") || widgetName.equals("doctype") || widgetName.equals("warehouse")){
                        StoreItemsUpdater updater = createStoreItemUpdater();
                        if (updater != null){
                            updater.updateItems();
                        }
                    }
                }
                // A document that is not calculated has its CalcId cleared.
                if (!documentIsCalculated()){
                    mContextRow.put("CalcId", null);
                }
            }
            catch (Exception e){
                context.runOnUi(()->{
                    mVm.reportError(e);
                });
            }
            finally {
                // Loading is cleared here, but work posted with runOnUi (including the 300 ms
                // delayed site update) may still run after this point.
                mVm.setLoading(false);
                if (store != null){
                    store.unlock();
                }

            }
        });
    }

    @Override
    public void onComboContentsChangedBecauseOfBinding(String widgetName, DetailItemWidget widget) {
        if (canEditDocument()) {
            checkContractChange(widget);
        }
    }

    @Override
    public void editInitialDetailData(CursorRow data) {
        if (!data.contains("o.CompanyId")){
            data.put("o.CompanyId",settings.getCompanyId());
        }
        if (!data.contains("o.CompanySiteId")){
            data.put("o.CompanySiteId",settings.getCompanySiteId());
        }
    }
}
