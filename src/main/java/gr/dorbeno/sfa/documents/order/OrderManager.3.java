package gr.dorbeno.sfa.documents.order;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.modules.my_data.MyDataModule;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static java.lang.Math.abs;

/**
 * Is responsible to handle the documents
 */
public  class OrderManager extends DocumentManager {

    private final String tradeEntryId;
    private final OrderNumberingHandler mOrderNumberingHandler;
    private boolean hasSavedNumbering;

    /**
     * Saves the document with its lines, discounts and taxes to the database.
     * Returns 1 on success, -1 to -4 when a check fails and -99 on error.
     */
    private int saveToDatabase(boolean finalize, List<SqlCommand> extraTransactionSqls, boolean skipChecks) {
        try {

            CursorRow document;
            document = this.gatherData();
            OrderStore store = getOrderStore();

            // Wrapping both the value and the list in '|' makes this an exact match on whole
            // codes, so "2" cannot match inside "20" or "22". Unused-item tracking applies only
            // when the ExVanUse setting is on and the kind is in this list.
            boolean unusedItemsAreManaged = settings.getExVanUse() && ("|3|4|5|20|21|25" +
                    "|6|7|12|22|23|24" +
                    "|").contains("|" + document.get("o.docTypeKind") + "|");

            // This list is a subset of the one above, so it is true only when unused items are
            // managed. For these kinds the per-line balance amounts go to the Return columns
            // instead of Quantity/Value.
            boolean unusedItemsReturn = unusedItemsAreManaged && (("|6|7|12|22|23|24|")
                    .contains("|" + (document.get("o.docTypeKind")) + "|"));
            int inUseValue = unusedItemsAreManaged ? 1 : 0;
            int initial_balance = 0;
            int balance_total = 0;
            BigDecimal unusedItemValue = BigDecimal.ZERO;
            // The checks run in a fixed order, and the first failure decides the return code.
            // skipChecks bypasses all of them.
            if (!skipChecks) {
                // A non-null result means some required widget is empty; it maps to -1.
                if (checker.checkRequiredFields(mDetailsFragment.getDetailView().getWidgets()) != null)
                    return -1;
                if (!checker.hasLines(store))
                    return -2;

                OrderChecker orderChecker = (OrderChecker) checker;
                if (!orderChecker.checkForZeroQuantity(store))
                    return -3;

                if (!orderChecker.checkOrderBalance(mPassedParams, store))
                    return -4;
            }

            Exception ex;
            try {
                // A missing store is raised as an exception, so it ends up as -99 through the
                // reporting path.
                if (store == null)
                    throw new Exception(getString("Δεν ήταν δυνατή η φόρτωση των αποθηκευμένων δεδομένων"));

                List<SqlCommand> sqlCommands = new ArrayList<>();

                SqlCommand documentSQL = new SqlCommand();
                documentSQL.setQuery("INSERT OR REPLACE INTO Documents (DocumentId,TradeEntryId,CompanyId,CompanySiteId,DocumentTypeId,CustomerId,PaymentTermId,ShippingMethodId,WarehouseId,WarehouseLocationId,MediatorRoleId,TraderId,TraderSiteId,CustomerSiteId,TraderVATStatusId,CurrencyId,DocumentNumber,DocumentDate,DeliveryDate,Comments,Payable,TotalValue,TotalDiscountValue,TotAftDiscNetValue,TotalGrossValue,TotalQuantity,TotAftDiscVATValue,Latitude,Longitude,DeliveryAddressId,RecordStatus,ContractId,HeaderDiscountPerc,HeaderDiscountValue,DocumentNumberingId,DocumentCode,RefDocumentCode,EntryStatus,CPApplied,TotalNetValue,TotalNetVATValue, InUse,Justification,Status,CancelledDocumentId,ServerCalculated,TotalExtraChargesValue,TotalExtraChargesVATValue,TotalRetentionsValue,TotalTaxValue,TotalTaxVATValue,ExecutionDate,ShipToCustomerID,ShipToCustomerSiteID,OrderedByCustomerID,OrderedByCustomerSiteID,OrderedByTraderID,OrderedByTraderSiteID,ShipToTraderID,TransportPurposeId,OtherTransPJustif,StringField1,StringField2,StringField3,StringField4,StringField5,StringField6,StringField7,FloatField1,FloatField2,FloatField3,FloatField4,FloatField5,FloatField6,FloatField7,LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7,DateField1,DateField2,DateField3,DateField4,BooleanField1,BooleanField2,BooleanField3,BooleanField4,FinDocumentId,OilRegCode,TIN,ElectrCompPayCode,OilTransportMean,OilTransMeanDescr,WorkShiftId,MDConError,EpAuthCode,EpSendStatus,SubmitsTaxInfo,AADEMARK,AADEUNIQUEID,AADEQRCODE,AADECANCELMARK,AADETRANSFAILURE,DrugstoreCreatedCoetId,DrugstoreCreatedDnumId,IsPrinted,InvoiceDelStatus,InvoiceRegStatus) " +
                        " VALUES (@DocumentId,@TradeEntryId,@CompanyId,@CompanySiteId,@DocumentTypeId,@CustomerId,@PaymentTermId,@ShippingMethodId,@WarehouseId,@WarehouseLocationId,@MediatorRoleId,@TraderId,@TraderSiteId,@CustomerSiteId,@TraderVATStatusId,@CurrencyId,@DocumentNumber,@DocumentDate,@DeliveryDate,@Comments,@Payable,@TotalValue,@TotalDiscountValue,@TotAftDiscNetValue,@TotalGrossValue,@TotalQuantity,@TotAftDiscVATValue,@Latitude,@Longitude,@DeliveryAddressId,@RecordStatus,@ContractId,@HeaderDiscountPerc,@HeaderDiscountValue,@DocumentNumberingId,@DocumentCode,@RefDocumentCode,@EntryStatus,@CPApplied,@TotalNetValue,@TotalNetVATValue ,@InUse,@Justification,@Status,@CancelledDocumentId,@ServerCalculated,@TotalExtraChargesValue,@TotalExtraChargesVATValue,@TotalRetentionsValue,@TotalTaxValue,@TotalTaxVATValue,@ExecutionDate,@ShipToCustomerID,@ShipToCustomerSiteID,@OrderedByCustomerID,@OrderedByCustomerSiteID,@OrderedByTraderID,@OrderedByTraderSiteID,@ShipToTraderID,@TransportPurposeId,@OtherTransPJustif,@StringField1,@StringField2,@StringField3,@StringField4,@StringField5,@StringField6,@StringField7,@FloatField1,@FloatField2,@FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7,@LookupField1,@LookupField2,@LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7,@DateField1,@DateField2,@DateField3,@DateField4,@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4,@FinDocumentId,@OilRegCode,@TIN,@ElectrCompPayCode,@OilTransportMean,@OilTransMeanDescr,@WorkShiftId,@MDConError,@EpAuthCode,@EpSendStatus,@SubmitsTaxInfo,@AADEMARK,@AADEUNIQUEID,@AADEQRCODE,@AADECANCELMARK,@AADETRANSFAILURE,@DrugstoreCreatedCoetId,@DrugstoreCreatedDnumId,@IsPrinted,@InvoiceDelStatus,@InvoiceRegStatus)");

                String docTypeId = document.getString("o.DocumentTypeId");
                String compySiteId = document.getString("o.CompanySiteId");
                String docNumberingId = document.getString("o.DocumentNumberingId");
                String sRetail = document.getString("o.PaymentTermId");
                String compyId = document.getString("o.CompanyId");
                String sWarehouse = document.getString("o.WarehouseId");
                int submitsTaxInfo = document.getInt("SubmitsTaxInfo");

                if (unusedItemsAreManaged) {
                    Pair<Integer, Integer> entries = loadQuantityModifiers(compyId, docTypeId);
                    if (entries == null)
                        throw new Exception(this.getString("Σφάλμα κατά τη φόρτωση τροποποιητών χρήσης για %s", docTypeId));
                    // Only the sign of each modifier is kept, so the result is -1, 0 or 1. For
                    // example, first = -3 gives -3 / 3 = -1. A zero modifier leaves the default of
                    // 0, which also avoids dividing by zero.
                    if (entries.first != 0)
                        initial_balance = entries.first / abs(entries.first);
                    // This works the same way for the value modifier: second = 7 gives 1, second =
                    // -2 gives -1.
                    if (entries.second != 0)
                        balance_total = (int) (entries.second / abs(entries.second));
                    // This sign multiplies each line's TotalValue in the balance rows, so 0
                    // suppresses the value part.
                    unusedItemValue = BigDecimal.valueOf(balance_total);
                }


                int linkedDocsNeeded = MyDataModule.INSTANCE.getDocumentLinkType(mDocumentScreen, compyId, docTypeId);
                // The link type is stored in the context row first, because both statuses are read
                // back from it when binding the insert further down. A link type of 1 gives a
                // delete status of 0; anything else gives -1.
                mContextRow.put("InvoiceDelStatus", linkedDocsNeeded == 1 ? 0 : -1);
                mContextRow.put("InvoiceRegStatus", linkedDocsNeeded);

                // Setup numbering
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(System.currentTimeMillis());

                mOrderNumberingHandler.getNumberingInfo(
                        docTypeId,
                        compyId,
                        compySiteId,
                        docNumberingId
                );

                // A missing Status defaults to 1. A stored value, including 0, is kept.
                int status = mContextRow.isNull("Status") ? 1 : mContextRow.getInt("Status");

                documentSQL.set("DocumentId", mDocumentID);
                documentSQL.set("TradeEntryId", tradeEntryId);

                documentSQL.set("CompanyId", compyId);
                documentSQL.set("CompanySiteId", compySiteId);
                documentSQL.set("DocumentTypeId", docTypeId);

                documentSQL.set("WorkShiftId", document.get("WorkShiftId"));


                documentSQL.set("CustomerId", document.get("o.CustomerId"));
                documentSQL.set("ShipToCustomerID", document.get("o.ShipToCustomerID"));
                documentSQL.set("ShipToCustomerSiteID", document.get("o.ShipToCustomerSiteID"));
                documentSQL.set("ShipToTraderID", document.getString("o.ShipToTraderID"));
                documentSQL.set("DeliveryAddressId", document.getString("o.DeliveryAddressId"));

                documentSQL.set("OrderedByCustomerID", document.get("o.OrderedByCustomerID"));
                documentSQL.set("OrderedByCustomerSiteID", document.get("o.OrderedByCustomerSiteID"));
                documentSQL.set("OrderedByTraderID", document.getString("o.OrderedByTraderID"));
                documentSQL.set("OrderedByTraderSiteID", document.getString("o.OrderedByTraderSiteID"));

                documentSQL.set("PaymentTermId", sRetail);
                documentSQL.set("ShippingMethodId", document.getString("o.ShippingMethodId"));
                documentSQL.set("WarehouseId", sWarehouse);
                documentSQL.set("WarehouseLocationId", mContextRow.get("WarehouseLocationId"));

                documentSQL.set("MediatorRoleId", document.get("o.MediatorRoleId"));
                documentSQL.set("TraderId", document.get("o.TraderId"));
                documentSQL.set("TraderSiteId", mContextRow.get("TraderSiteId"));
                documentSQL.set("CustomerSiteId", document.get("o.CustomerSiteId"));
                documentSQL.set("TraderVATStatusId", mContextRow.get("TraderVATStatusId"));
                documentSQL.set("CurrencyId", mContextRow.get("CurrencyId"));
                documentSQL.set("DocumentDate", document.get("o.DocumentDate"));
                documentSQL.set("DeliveryDate", document.get("o.DeliveryDate"));
                documentSQL.set("ExecutionDate", document.get("o.ExecutionDate"));
                documentSQL.set("Justification", document.get("o.Justification"));
                documentSQL.set("Comments", document.get("o.Comments"));

                documentSQL.set("Payable", mContextRow.get("Payable"));
                documentSQL.set("TotalValue", mContextRow.get("TotalValue"));
                documentSQL.set("TotalDiscountValue", mContextRow.get("TotalDiscountValue"));
                documentSQL.set("TotAftDiscNetValue", mContextRow.get("TotAftDiscNetValue"));
                documentSQL.set("TotalGrossValue", mContextRow.get("TotalGrossValue"));
                documentSQL.set("TotalQuantity", mContextRow.get("TotalQuantity"));
                documentSQL.set("TotalNetValue", mContextRow.get("TotalNetValue"));
                documentSQL.set("TotalNetVATValue", mContextRow.get("TotalNetVATValue"));
                documentSQL.set("TotAftDiscVATValue", mContextRow.get("TotAftDiscVATValue"));
                documentSQL.set("Status", status);
                documentSQL.set("CancelledDocumentId", mContextRow.get("CancelledDocumentId"));
                documentSQL.set("ServerCalculated", mContextRow.getInt("ServerCalculated"));
                documentSQL.set("TotalExtraChargesValue", mContextRow.get("TotalExtraChargesValue"));
                documentSQL.set("TotalExtraChargesVATValue", mContextRow.get("TotalExtraChargesVATValue"));
                documentSQL.set("TotalRetentionsValue", mContextRow.get("TotalRetentionsValue"));
                documentSQL.set("TotalTaxValue", mContextRow.get("TotalTaxValue"));
                documentSQL.set("TotalTaxVATValue", mContextRow.get("TotalTaxVATValue"));

                documentSQL.set("ContractId", document.get("o.ContractId"));

                // Every save resets IsPrinted to 0.
                documentSQL.set("IsPrinted", 0);
                documentSQL.set("InvoiceDelStatus", mContextRow.get("InvoiceDelStatus"));
                documentSQL.set("InvoiceRegStatus", mContextRow.get("InvoiceRegStatus"));

                // Numbering fields are written only when finalizing, or once numbering has already
                // been saved. A draft save with no saved numbering stores null, so no number is
                // used up by drafts.
                String docNumId = (finalize || hasSavedNumbering) ? mContextRow.getString("DocumentNumberingId") : null;
                String docNum = (finalize || hasSavedNumbering) ? mContextRow.getString("DocumentNumber") : null;
                String docCode = (finalize || hasSavedNumbering) ? mContextRow.getString("DocumentCode") : null;
                String refDocCode = (finalize || hasSavedNumbering) ? mContextRow.getString("RefDocumentCode") : null;
                documentSQL.set("DocumentNumberingId", docNumId);
                documentSQL.set("DocumentNumber", docNum);
                documentSQL.set("DocumentCode", docCode);
                documentSQL.set("RefDocumentCode", refDocCode);

                documentSQL.set("HeaderDiscountPerc", mContextRow.get("HeaderDiscountPerc"));
                documentSQL.set("HeaderDiscountValue", mContextRow.get("HeaderDiscountValue"));
                documentSQL.set("TransportPurposeId", document.getString("o.TransportPurposeId"));
                documentSQL.set("OtherTransPJustif", document.getString("o.OtherTransPJustif"));
                // The "o."-prefixed value wins whenever it is non-null. Otherwise the unprefixed
                // column of the same name is used. The same rule applies to all the custom fields
                // below.
                documentSQL.set("StringField1", document.getString("o.StringField1") != null ? document.getString("o.StringField1") : document.getString("StringField1"));
                documentSQL.set("StringField2", document.getString("o.StringField2") != null ? document.getString("o.StringField2") : document.getString("StringField2"));
                documentSQL.set("StringField3", document.getString("o.StringField3") != null ? document.getString("o.StringField3") : document.getString("StringField3"));
                documentSQL.set("StringField4", document.getString("o.StringField4") != null ? document.getString("o.StringField4") : document.getString("StringField4"));
                documentSQL.set("StringField5", document.getString("o.StringField5") != null ? document.getString("o.StringField5") : document.getString("StringField5"));
                documentSQL.set("StringField6", document.getString("o.StringField6") != null ? document.getString("o.StringField6") : document.getString("StringField6"));
                documentSQL.set("StringField7", document.getString("o.StringField7") != null ? document.getString("o.StringField7") : document.getString("StringField7"));

                documentSQL.set("FloatField1", document.getString("o.FloatField1") != null ? document.getString("o.FloatField1") : document.getString("FloatField1"));
                documentSQL.set("FloatField2", document.getString("o.FloatField2") != null ? document.getString("o.FloatField2") : document.getString("FloatField2"));
                documentSQL.set("FloatField3", document.getString("o.FloatField3") != null ? document.getString("o.FloatField3") : document.getString("FloatField3"));
                documentSQL.set("FloatField4", document.getString("o.FloatField4") != null ? document.getString("o.FloatField4") : document.getString("FloatField4"));
                documentSQL.set("FloatField5", document.getString("o.FloatField5") != null ? document.getString("o.FloatField5") : document.getString("FloatField5"));
                documentSQL.set("FloatField6", document.getString("o.FloatField6") != null ? document.getString("o.FloatField6") : document.getString("FloatField6"));
                documentSQL.set("FloatField7", document.getString("o.FloatField7") != null ? document.getString("o.FloatField7") : document.getString("FloatField7"));

                documentSQL.set("LookupField1", document.getString("o.LookupField1") != null ? document.getString("o.LookupField1") : document.getString("LookupField1"));
                documentSQL.set("LookupField2", document.getString("o.LookupField2") != null ? document.getString("o.LookupField2") : document.getString("LookupField2"));
                documentSQL.set("LookupField3", document.getString("o.LookupField3") != null ? document.getString("o.LookupField3") : document.getString("LookupField3"));
                documentSQL.set("LookupField4", document.getString("o.LookupField4") != null ? document.getString("o.LookupField4") : document.getString("LookupField4"));
                documentSQL.set("LookupField5", document.getString("o.LookupField5") != null ? document.getString("o.LookupField5") : document.getString("LookupField5"));
                documentSQL.set("LookupField6", document.getString("o.LookupField6") != null ? document.getString("o.LookupField6") : document.getString("LookupField6"));
                documentSQL.set("LookupField7", document.getString("o.LookupField7") != null ? document.getString("o.LookupField7") : document.getString("LookupField7"));

                documentSQL.set("DateField1", document.getString("o.DateField1") != null ? document.getString("o.DateField1") : document.getString("DateField1"));
                documentSQL.set("DateField2", document.getString("o.DateField2") != null ? document.getString("o.DateField2") : document.getString("DateField2"));
                documentSQL.set("DateField3", document.getString("o.DateField3") != null ? document.getString("o.DateField3") : document.getString("DateField3"));
                documentSQL.set("DateField4", document.getString("o.DateField4") != null ? document.getString("o.DateField4") : document.getString("DateField4"));

                documentSQL.set("BooleanField1", document.getString("o.BooleanField1") != null ? document.getString("o.BooleanField1") : document.getString("BooleanField1"));
                documentSQL.set("BooleanField2", document.getString("o.BooleanField2") != null ? document.getString("o.BooleanField2") : document.getString("BooleanField2"));
                documentSQL.set("BooleanField3", document.getString("o.BooleanField3") != null ? document.getString("o.BooleanField3") : document.getString("BooleanField3"));
                documentSQL.set("BooleanField4", document.getString("o.BooleanField4") != null ? document.getString("o.BooleanField4") : document.getString("BooleanField4"));
                documentSQL.set("FinDocumentId", mContextRow.get("FinDocumentId"));
                documentSQL.set("OilRegCode", document.getString("o.OilRegCode"));
                documentSQL.set("TIN", document.getString("o.TIN"));
                documentSQL.set("ElectrCompPayCode", document.getString("o.ElectrCompPayCode"));
                documentSQL.set("OilTransportMean", document.getString("o.OilTransportMean"));
                documentSQL.set("OilTransMeanDescr", document.getString("o.OilTransMeanDescr"));

                documentSQL.set("MDConError", null);
                documentSQL.set("EpAuthCode", null);
                documentSQL.set("EpSendStatus", null);
                documentSQL.set("SubmitsTaxInfo", submitsTaxInfo);
                documentSQL.set("AADEMARK", document.getString("AADEMARK"));
                documentSQL.set("AADEUNIQUEID", document.getString("AADEUNIQUEID"));
                documentSQL.set("AADEQRCODE", document.getString("AADEQRCODE"));
                documentSQL.set("AADECANCELMARK", document.getString("AADECANCELMARK"));
                documentSQL.set("AADETRANSFAILURE", document.getString("AADETRANSFAILURE"));
                documentSQL.set("DrugstoreCreatedCoetId", mContextRow.getString("DrugstoreCreatedCoetId"));
                documentSQL.set("DrugstoreCreatedDnumId", mContextRow.getString("DrugstoreCreatedDnumId"));


                // Stored as the text "1" or "0", not as an integer.
                documentSQL.set("InUse", inUseValue == 1 ? "1" : "0");
                documentSQL.set("EntryStatus", mContextRow.getInt("EntryStatus"));
                RecordStatus recordStatus;
                // A finalized save is marked OFFLINE_FINAL, and any other save NEW. The same
                // status is also kept on the manager.
                if (finalize) {
                    recordStatus = RecordStatus.OFFLINE_FINAL;
                } else {
                    recordStatus = RecordStatus.NEW;
                }
                documentSQL.set("RecordStatus", recordStatus.getValue());
                setRecordStatus(recordStatus);

                // Coordinates are saved only on finalize. A draft save writes them as null,
                // replacing any earlier values.
                if (finalize) {
                    documentSQL.set("Latitude", mContextRow.get("Latitude"));
                    documentSQL.set("Longitude", mContextRow.get("Longitude"));

                    // These pre-set the failure markers for tax submission at finalize, according
                    // to the SubmitsTaxInfo mode (1 or 2). Other modes leave them null.
                    if (submitsTaxInfo == 1)
                        documentSQL.set("MDConError", 1);
                    else if (submitsTaxInfo == 2) {
                        documentSQL.set("EpAuthCode", "Απώλεια Διασύνδεσης Οντότητας - Παρόχου - Transmission Failure_1");
                        documentSQL.set("EpSendStatus", 5);
                    }
                }

                documentSQL.set("CPApplied", mContextRow.getInt("CPApplied"));

                sqlCommands.add(documentSQL);

                // Create the customer balance entry, if necessary.
                if (unusedItemsAreManaged && finalize) {
                    // One running-balance row per finalized document. AC is the next counter after
                    // the table's maximum, so the first row ever gets 1. The previous balance
                    // comes from this customer's row with the highest AC, excluding this
                    // document's own row. Because of that exclusion, re-saving the same document
                    // replaces its row instead of chaining onto itself. Debit and credit add this
                    // document's TotalValue times the sign of the matching trader variable. They
                    // subtract the header total of the financial document linked to the cancelled
                    // document, if there is one. printf('%f') stores each amount as text with six
                    // decimals.
                    SqlCommand cusBalanceSQL = new SqlCommand("INSERT OR REPLACE INTO UseCustomerBalance (AC, DocumentId, DocumentDate, CustomerId, PreviousBalance, Debit, Credit, Balance, UnsetRecBill,UnsetRecBillThird) " +
                            " SELECT " +
                            "( SELECT ifNull(MAX(AC), 0) + 1 FROM UseCustomerBalance ) AS AC, " +
                            "       d.DocumentId,  " +
                            "      d.DocumentDate,  " +
                            "       d.CustomerId,  " +
                            "       ifNull(ucb.balance, 0) AS PreviousBalance, " +

                            "       printf('%f', ifNull(ucb.debit, 0) " +
                            "           + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END)) " +
                            "           - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end)) " +
                            "       ) debit,  " +


                            "       printf('%f', ifNull(ucb.credit, 0) " +
                            "           + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END)) " +
                            "           - (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end)) " +
                            "        ) credit,  " +


                            "       printf('%f', ifNull(ucb.balance, 0) " +
                            "           + ((d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END)) " +
                            "           - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end)) " +
                            "           - (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END)) " +
                            "           + (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end))) " +
                            "       ) Balance, " +

                            "      ifNull(ucb.UnsetRecBill, 0), " +
                            "       ifNull(ucb.UnsetRecBillThird, 0)  " +
                            "  FROM Documents d  " +
                            "       LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId  " +
                            "       LEFT JOIN UseCustomerBalance ucb ON d.CustomerId = ucb.CustomerId AND ucb.DocumentId != d.DocumentId " +
                            "       LEFT JOIN Documents cd on cd.DocumentId = d.CancelledDocumentId  " +
                            "       LEFT JOIN FinDocuments fd on fd.FinDocumentId = cd.FinDocumentId  " +
                            "       LEFT JOIN FinDocumentLines fdl ON fd.FinDocumentId = fdl.FinDocumentId AND fdl.IsHeader = 1 " +
                            "      LEFT JOIN FinDocTraderTransTypes fdtt on fdtt.FinDocTypeId = fd.FinDocumentTypeId " +
                            "      LEFT JOIN TraderTypeVariables ttv ON dt.TraderTransTypeId = ttv.TraderTransTypeID " +
                            "      LEFT JOIN TraderTypeVariables fttv ON fdtt.TraderTransTypeId = fttv.TraderTransTypeID " +
                            "             AND fttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ," +
                            "'4575329f-709c-4cb5-9040-6d0b0a5c5ca5') " +
                            " WHERE d.DocumentId = @DocumentId" +
                            " ORDER BY ucb.AC DESC " +
                            " limit 1");
                    cusBalanceSQL.set("DocumentId", mDocumentID);
                    sqlCommands.add(cusBalanceSQL);
                }

                // Lines, discounts and taxes are deleted and then rebuilt on every save. INSERT OR
                // REPLACE alone would leave behind rows for lines the user removed. These deletes
                // run before the inserts in the same transaction, and the order matters.
                SqlCommand sqlDel;
                sqlDel = new SqlCommand();
                sqlDel.setQuery("delete from DocumentLines where DocumentId = @DocumentId");
                sqlDel.set("DocumentId", mDocumentID);
                sqlCommands.add(sqlDel);

                sqlDel = new SqlCommand();
                sqlDel.setQuery("delete from DocumentDiscounts where DocumentId = @DocumentId");
                sqlDel.set("DocumentId", mDocumentID);
                sqlCommands.add(sqlDel);

                sqlDel = new SqlCommand();
                sqlDel.setQuery("delete from DocumentTaxes where DocumentId = @DocumentId");
                sqlDel.set("DocumentId", mDocumentID);
                sqlCommands.add(sqlDel);

                // Delete the old entries in the items balance table
                if (unusedItemsAreManaged) {
                    // Old item-balance rows are cleared on every save, including drafts. New rows
                    // are only inserted when finalizing, so a draft save leaves this document with
                    // no item-balance rows.
                    SqlCommand deleteOldItemEntriesSQL = new SqlCommand("DELETE FROM UseItemBalance WHERE DocumentId = @DocumentId");
                    deleteOldItemEntriesSQL.set("DocumentId", mDocumentID);
                    sqlCommands.add(deleteOldItemEntriesSQL);
                }

                SqlCommand docDiscountSQL;
                // Header discounts have a null DocumentLineId. Fresh ids are created on each save,
                // and the earlier delete keeps them from piling up.
                for (LineDiscountDetails d : store.getHeaderDiscountData().getDiscountDetails().values()) {
                    docDiscountSQL = new SqlCommand();
                    docDiscountSQL.setQuery("INSERT OR REPLACE INTO DocumentDiscounts ( DocDiscountId,DocumentId,DocumentLineId,DiscountTypeId,ExecutionOrder,DiscountKind,DiscountSource,DiscountPercent,DiscountValue,DiscountVATValue) values (@DocDiscountId, @DocumentId, @DocumentLineId , @DiscountTypeId,@ExecutionOrder, @DiscountKind, @DiscountSource, @DiscountPercent,@DiscountValue, @DiscountVATValue)");
                    // A new random id is generated for each discount row every time, so discount
                    // ids do not stay the same between saves.
                    docDiscountSQL.set("DocDiscountId", UUID.randomUUID().toString());
                    docDiscountSQL.set("DocumentId", mDocumentID);
                    docDiscountSQL.set("DocumentLineId", null);
                    docDiscountSQL.set("DiscountTypeId", d.getDiscountTypeId());
                    docDiscountSQL.set("ExecutionOrder", d.getExecutionOrder());
                    docDiscountSQL.set("DiscountKind", d.getDiscountKind());
                    docDiscountSQL.set("DiscountSource", d.getDiscountSource());
                    docDiscountSQL.set("DiscountPercent", d.getDiscountPercent());
                    docDiscountSQL.set("DiscountValue", d.getDiscountValue());
                    docDiscountSQL.set("DiscountVATValue", d.getDiscountVATValue());
                    sqlCommands.add(docDiscountSQL);

                }

                SqlCommand docLineSQL;

                int lineNo = 0;

                // lineNo counts from 1 in store order. It is used only when a line has no Position
                // of its own (0).
                for (OrderStoreItem storeItem : store.getOrderStoredItems(true)) {
                    lineNo++;
                    docLineSQL = new SqlCommand();

                    docLineSQL.setQuery("INSERT OR REPLACE INTO DocumentLines ( DocumentLineId,DocumentId,ItemId,Price,OriginalPrice,DiscountPerc,PaymentTermId,TotalValue,DiscAllowed,VATPercent,QuantityUnit1,QuantityUnit2,QuantityUnit3,Comment1,LineType,Position,MeasurementUnit1,MeasurementUnit2,MeasurementUnit3,AlterQty,AlterMeunID,PriceListId,TotalGrossValue,AfterDiscNetValue,AfterDiscVATValue,VATIncluded,ServerGetPriceEnabled,PriceIncludesVAT,NetValue,NetVATValue,TotalDiscountValue,ContractId,AlternativeItemId,AlterCode,CollectionLineId,CustomerItemCollId,CustomerItemCollNum,PriceReferTo,PriceListRuleId,PriceListVersionId," +
                            "StringField1,StringField2,StringField3,StringField4,StringField5,StringField6,StringField7," +
                            "FloatField1,FloatField2,FloatField3,FloatField4,FloatField5,FloatField6,FloatField7," +
                            "LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7," +
                            "DateField1,DateField2,DateField3,DateField4," +
                            "BooleanField1,BooleanField2,BooleanField3,BooleanField4" +
                            ",RequestAQty,ItemNature,ApplyDrulId,ApplyDscnId" +
                            ")" +
                            "  VALUES (@DocumentLineId,@DocumentId,@ItemId,@Price,@OriginalPrice,@DiscountPerc,@PaymentTermId,@TotalValue,@DiscAllowed,@VATPercent,@QuantityUnit1,@QuantityUnit2,@QuantityUnit3,@Comment1,@LineType,@Position,@MeasurementUnit1,@MeasurementUnit2,@MeasurementUnit3,@AlterQty,@AlterMeunID,@PriceListId,@TotalGrossValue,@AfterDiscNetValue,@AfterDiscVATValue,@VATIncluded,@ServerGetPriceEnabled,@PriceIncludesVAT,@NetValue,@NetVATValue,@TotalDiscountValue,@ContractId,@AlternativeItemId,@AlterCode,@CollectionLineId,@CustomerItemCollId,@CustomerItemCollNum,@PriceReferTo,@PriceListRuleId,@PriceListVersionId," +
                            "@StringField1,@StringField2,@StringField3,@StringField4,@StringField5,@StringField6,@StringField7," +
                            "@FloatField1,@FloatField2,@FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7," +
                            "@LookupField1,@LookupField2,@LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7," +
                            "@DateField1,@DateField2,@DateField3,@DateField4," +
                            "@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4" +
                            ",@RequestAQty,@ItemNature,@ApplyDrulId,@ApplyDscnId" +
                            ")");

                    StoreItemData itemData = storeItem.getData();
                    String mu1Id = itemData.getString("MeasurementUnitAId");
                    String mu2Id = itemData.getString("MeasurementUnitBId");
                    String mu3Id = itemData.getString("MeasurementUnitCId");
                    String auId = itemData.getString("AlterMeunID");

                    // The line's payment term falls back to the document's one
                    String linePaymentTermId = itemData.getString("PaymentTermId");
                    // A line with no payment term of its own gets the document's term.
                    linePaymentTermId = linePaymentTermId != null ? linePaymentTermId : sRetail;

                    String itemLineId = itemData.getString("DocumentLineId");
                    // A new line id is written back into the item's source row. Later saves then
                    // reuse the same id, which keeps its discounts and balance rows tied to the
                    // same line.
                    if (itemLineId == null) {
                        storeItem.getData().getSourceRow().put("DocumentLineId", UUID.randomUUID().toString());
                        itemLineId = itemData.getString("DocumentLineId");
                    }

                    docLineSQL.set("DocumentLineId", itemLineId);
                    docLineSQL.set("DocumentId", mDocumentID);
                    docLineSQL.set("ItemId", itemData.getString("ItemId"));
                    docLineSQL.set("Price", itemData.getString("Price"));
                    docLineSQL.set("DiscountPerc", itemData.getString("DiscountPerc"));
                    docLineSQL.set("PaymentTermId", linePaymentTermId);
                    docLineSQL.set("TotalGrossValue", itemData.getString("TotalGrossValue"));
                    docLineSQL.set("AfterDiscNetValue", itemData.getString("AfterDiscNetValue"));
                    docLineSQL.set("TotalDiscountValue", itemData.getString("TotalDiscountValue"));
                    docLineSQL.set("AfterDiscVATValue", itemData.getString("AfterDiscVATValue"));
                    docLineSQL.set("TotalValue", itemData.getString("TotalValue"));
                    docLineSQL.set("Comment1", itemData.getString("Comment1"));
                    docLineSQL.set("LineType", itemData.getInt("LineType"));
                    docLineSQL.set("Position", (itemData.getInt("Position") == 0 ? lineNo : itemData.getInt("Position")));
                    docLineSQL.set("DiscAllowed", itemData.getInt("DiscAllowed"));
                    docLineSQL.set("VATPercent", itemData.getString("VATPercent"));
                    docLineSQL.set("OriginalPrice", itemData.getString("OriginalPrice"));
                    docLineSQL.set("PriceListId", itemData.getString("PriceListId"));
                    docLineSQL.set("PriceListRuleId", itemData.getString("PriceListRuleId"));
                    docLineSQL.set("PriceListVersionId", itemData.getString("PriceListVersionId"));
                    docLineSQL.set("VATIncluded", itemData.getInt("VATIncluded"));
                    docLineSQL.set("ServerGetPriceEnabled", itemData.getInt("ServerGetPriceEnabled"));
                    docLineSQL.set("PriceIncludesVAT", itemData.getInt("PriceIncludesVAT"));
                    docLineSQL.set("NetValue", itemData.getString("NetValue"));
                    docLineSQL.set("NetVATValue", itemData.getString("NetVATValue"));
                    docLineSQL.set("MeasurementUnit1", mu1Id);
                    docLineSQL.set("MeasurementUnit2", mu2Id);
                    docLineSQL.set("MeasurementUnit3", mu3Id);
                    docLineSQL.set("AlterMeunID", auId);
                    docLineSQL.set("AlternativeItemId", itemData.getString("AlternativeItemId"));
                    docLineSQL.set("AlterCode", itemData.getString("AlterCode"));
                    docLineSQL.set("CollectionLineId", itemData.getString("CollectionLineId"));
                    docLineSQL.set("CustomerItemCollId", itemData.getString("CustomerItemCollId"));
                    docLineSQL.set("CustomerItemCollNum", itemData.getString("CustomerItemCollNum"));
                    docLineSQL.set("PriceReferTo", itemData.getString("PriceReferTo"));
                    docLineSQL.set("ContractId", itemData.getString("ContractId"));
                    docLineSQL.set("StringField1", itemData.getString("StringField1"));
                    docLineSQL.set("StringField2", itemData.getString("StringField2"));
                    docLineSQL.set("StringField3", itemData.getString("StringField3"));
                    docLineSQL.set("StringField4", itemData.getString("StringField4"));
                    docLineSQL.set("StringField5", itemData.getString("StringField5"));
                    docLineSQL.set("StringField6", itemData.getString("StringField6"));
                    docLineSQL.set("StringField7", itemData.getString("StringField7"));

                    docLineSQL.set("FloatField1", itemData.getString("FloatField1"));
                    docLineSQL.set("FloatField2", itemData.getString("FloatField2"));
                    docLineSQL.set("FloatField3", itemData.getString("FloatField3"));
                    docLineSQL.set("FloatField4", itemData.getString("FloatField4"));
                    docLineSQL.set("FloatField5", itemData.getString("FloatField5"));
                    docLineSQL.set("FloatField6", itemData.getString("FloatField6"));
                    docLineSQL.set("FloatField7", itemData.getString("FloatField7"));

                    docLineSQL.set("LookupField1", itemData.getString("LookupField1"));
                    docLineSQL.set("LookupField2", itemData.getString("LookupField2"));
                    docLineSQL.set("LookupField3", itemData.getString("LookupField3"));
                    docLineSQL.set("LookupField4", itemData.getString("LookupField4"));
                    docLineSQL.set("LookupField5", itemData.getString("LookupField5"));
                    docLineSQL.set("LookupField6", itemData.getString("LookupField6"));
                    docLineSQL.set("LookupField7", itemData.getString("LookupField7"));

                    docLineSQL.set("DateField1", itemData.getString("DateField1"));
                    docLineSQL.set("DateField2", itemData.getString("DateField2"));
                    docLineSQL.set("DateField3", itemData.getString("DateField3"));
                    docLineSQL.set("DateField4", itemData.getString("DateField4"));

                    docLineSQL.set("BooleanField1", itemData.getString("BooleanField1"));
                    docLineSQL.set("BooleanField2", itemData.getString("BooleanField2"));
                    docLineSQL.set("BooleanField3", itemData.getString("BooleanField3"));
                    docLineSQL.set("BooleanField4", itemData.getString("BooleanField4"));
                    docLineSQL.set("RequestAQty", itemData.getString("RequestAQty"));
                    docLineSQL.set("ItemNature", itemData.getString("ItemNature"));


                    SFAMUValuesProvider provider = new SFAMUValuesProvider();
                    provider.setData(itemData.copy());


                    // A quantity is written only if its measurement unit is set, rounded to that
                    // unit's decimals. Without a unit the parameter is left unbound.
                    if (mu1Id != null)
                        docLineSQL.set("QuantityUnit1", itemData.getBigDecimal(
                                "QuantityUnit1",
                                provider.getDecimalsForMU(mu1Id)
                        ));
                    if (mu2Id != null)
                        docLineSQL.set("QuantityUnit2", itemData.getBigDecimal(
                                "QuantityUnit2",
                                provider.getDecimalsForMU(mu2Id)
                        ));
                    if (mu3Id != null)
                        docLineSQL.set("QuantityUnit3", itemData.getBigDecimal(
                                "QuantityUnit3",
                                provider.getDecimalsForMU(mu3Id)
                        ));

                    // AlterQty is written when it is non-zero or when an alternate unit is set. In
                    // both cases it is rounded to the alternate unit's decimals.
                    if (itemData.getInt("AlterQty") != 0)
                        docLineSQL.set("AlterQty", itemData.getBigDecimal(
                                "AlterQty",
                                provider.getDecimalsForMU(auId)
                        ));
                    else {
                        if (auId != null)
                            docLineSQL.set("AlterQty", itemData.getBigDecimal(
                                    "AlterQty",
                                    provider.getDecimalsForMU(auId)
                            ));
                    }

                    sqlCommands.add(docLineSQL);

                    // Create the balance entry, if necessary.
                    if (unusedItemsAreManaged && finalize) {
                        // The quantity is rounded to 3 decimals and the value to 2, then each is
                        // multiplied by its sign. For example, initial_balance -1 and a quantity
                        // of 5 give -5.0, and a TotalValue of 12.50 with unusedItemValue 1 gives
                        // 12.5. A row is written only if at least one of the two is non-zero.
                        double add_qty = initial_balance * itemData.getBigDecimal("QuantityUnit1", 3).doubleValue();
                        double add_value = itemData.getBigDecimal("TotalValue", 2)
                                .multiply(unusedItemValue).doubleValue();
                        if (add_qty != 0 || add_value != 0) {

                            SqlCommand balanceSQL = new SqlCommand("INSERT OR REPLACE INTO UseItemBalance " +
                                    "(DocumentId,WarehouseId,ItemCompanyId,DocumentLineId,Quantity,Value," +
                                    "ReturnQuantity,ReturnValue,InitialLoad,CreateDate) VALUES " +
                                    "(@DocumentId,@WarehouseId,@ItemCompanyId,@DocumentLineId,@Quantity,@Value," +
                                    "@ReturnQuantity,@ReturnValue,@InitialLoad,@CreateDate)");
                            balanceSQL.set("DocumentId", mDocumentID);
                            balanceSQL.set("WarehouseId", sWarehouse);
                            balanceSQL.set("ItemCompanyId", itemData.getString("CompanyItemId"));
                            balanceSQL.set("DocumentLineId", itemLineId);
                            // Return kinds put the amounts into the Return columns and zero out
                            // Quantity/Value; other kinds do the reverse.
                            if (unusedItemsReturn) {
                                balanceSQL.set("Quantity", 0);
                                balanceSQL.set("Value", 0);
                                balanceSQL.set("ReturnQuantity", add_qty);
                                balanceSQL.set("ReturnValue", add_value);
                            } else {
                                balanceSQL.set("Quantity", add_qty);
                                balanceSQL.set("Value", add_value);
                                balanceSQL.set("ReturnQuantity", 0);
                                balanceSQL.set("ReturnValue", 0);
                            }
                            balanceSQL.set("InitialLoad", 0);
                            // CreateDate is stored as epoch milliseconds, not as a formatted date.
                            balanceSQL.set("CreateDate", System.currentTimeMillis());
                            sqlCommands.add(balanceSQL);
                        }
                    }


                    SqlCommand docLnDiscountSQL;
                    for (LineDiscountDetails d : storeItem.getLineDiscountData().getDiscountDetails().values()) {
                        docLnDiscountSQL = new SqlCommand();
                        docLnDiscountSQL.setQuery("INSERT OR REPLACE INTO DocumentDiscounts ( DocDiscountId,DocumentId,DocumentLineId,DiscountTypeId,ExecutionOrder,DiscountKind,DiscountSource,DiscountPercent,DiscountValue,DiscountVATValue) values (@DocDiscountId, @DocumentId, @DocumentLineId , @DiscountTypeId,@ExecutionOrder, @DiscountKind, @DiscountSource, @DiscountPercent,@DiscountValue, @DiscountVATValue)");
                        docLnDiscountSQL.set("DocDiscountId", UUID.randomUUID().toString());
                        docLnDiscountSQL.set("DocumentId", mDocumentID);
                        docLnDiscountSQL.set("DocumentLineId", itemLineId);
                        docLnDiscountSQL.set("DiscountTypeId", d.getDiscountTypeId());
                        docLnDiscountSQL.set("ExecutionOrder", d.getExecutionOrder());
                        docLnDiscountSQL.set("DiscountKind", d.getDiscountKind());
                        docLnDiscountSQL.set("DiscountSource", d.getDiscountSource());
                        docLnDiscountSQL.set("DiscountPercent", d.getDiscountPercent());
                        docLnDiscountSQL.set("DiscountValue", d.getDiscountValue());
                        docLnDiscountSQL.set("DiscountVATValue", d.getDiscountVATValue());
                        sqlCommands.add(docLnDiscountSQL);

                    }


                }
                SqlCommand taxSQL;
                for (CursorRow row_tax : store.getTaxes()) {
                    taxSQL = new SqlCommand();
                    taxSQL.setQuery("INSERT OR REPLACE INTO DocumentTaxes ( TaxesLineId,TradeEntryId,DocumentLineId,FinAccId,FinAccLineType,TransactionValue,ExChTetxID,ExChVatcID,ExChVATPerc,ExChVATValue,SubjectValue,DocumentId) values (@TaxesLineId, @TradeEntryId, @DocumentLineId , @FinAccId,@FinAccLineType, @TransactionValue, @ExChTetxID, @ExChVatcID, @ExChVATPerc,@ExChVATValue, @SubjectValue, @DocumentId)");
                    taxSQL.set("DocumentId", mDocumentID);
                    taxSQL.set("TaxesLineId", row_tax.get("TaxesLineId"));
                    taxSQL.set("TradeEntryId", row_tax.get("TradeEntryId"));
                    taxSQL.set("DocumentLineId", row_tax.get("DocumentLineId"));
                    taxSQL.set("FinAccId", row_tax.get("FinAccId"));
                    taxSQL.set("FinAccLineType", row_tax.get("FinAccLineType"));
                    taxSQL.set("TransactionValue", row_tax.get("TransactionValue"));
                    taxSQL.set("ExChTetxID", row_tax.get("ExChTetxID"));
                    taxSQL.set("ExChVatcID", row_tax.get("ExChVatcID"));
                    taxSQL.set("ExChVATPerc", row_tax.get("ExChVATPerc"));
                    taxSQL.set("ExChVATValue", row_tax.get("ExChVATValue"));
                    taxSQL.set("SubjectValue", row_tax.get("SubjectValue"));
                    sqlCommands.add(taxSQL);
                }


                // All commands, the change mark and any extra statements from the caller run in a
                // single transaction. If any of them throws, endTransaction rolls back everything,
                // and the catch below turns the error into -99. The extra statements run last, so
                // they can see the rows written here.
                try (MainDBHelper sfaDbAdapter = new MainDBHelper(mVm.getApplication().getApplicationContext());
                     SQLiteDatabase db = sfaDbAdapter.getReadableDatabase()) {
                    db.beginTransaction();
                    try {
                        for (SqlCommand c : sqlCommands) {
                            db.execSQL(c.getQuery(), c.getParamsArray());
                        }
                        // This must stay inside the transaction so the change mark is rolled back
                        // together with the data.
                        RecordStatusHandler.markAsChanged("Documents", new RowColumnBrowser(mContextRow), db);
                        if (extraTransactionSqls != null)
                            for (SqlCommand c : extraTransactionSqls) db.execSQL(c.getQuery(), c.getParamsArray());
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                return 1;
            } catch (Exception e) {
                ex = e;
            }
            // Errors are reported through the view model, and callers only see -99.
            mVm.reportError(ex);
            return -99;
        } catch (Throwable thrown) {
            // Anything thrown outside the inner catch is rethrown unchanged by rethrow$.
            throw rethrow$(thrown);
        }
    }


}
