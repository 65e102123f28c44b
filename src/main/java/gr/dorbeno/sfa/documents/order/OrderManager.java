package gr.dorbeno.sfa.documents.order;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.documents.DocumentCloseInfo;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler;
import gr.dorbeno.sfa.documents.order.save.OrderSaveHandler;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.order.store.items.StoreItemsUpdater;
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;
import gr.dorbeno.sfa.documents.utils.CommercialPolicyHandler;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionJob;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kotlin.collections.CollectionsKt;

/**
 * Manages an order document: setup, detail and item-list callbacks,
 * item selection handling and customer item collection lookup.
 */
public class OrderManager extends DocumentManager {

    public static final int EXTERNAL_STORAGE_SAVE_ORDERPDFFILE = 307;
    private static final String INVOICE_DOCUMENTS = "3|4|5|20|21|25";
    private static final String RETURNS_DOCUMENTS = "6|7|12|22|23|24";
    /**
     * The outer separators let a kind be searched as "|id|" without matching part of another id;
     * for example "|2|" is not found inside "|20|".
     */
    private static final String DOCUMENT_KINDS_WITH_USE = "|"+INVOICE_DOCUMENTS + "|" + RETURNS_DOCUMENTS + "|";
    public static final String TAG = "OrderManager";
    public final CommercialPolicyHandler commercialPolicyHandler;
    private final String tradeEntryId;
    private final OrderSaveHandler saveHandler;
    private String lastContractCustomer;
    private String lastContractCustomerSite;
    private HashMap<String, Double> initialDiscounts = new HashMap<>();
    private final FastInputHandler mFastInputHandler;
    private final OrderCalculator mCalculator;
    private final OrderNumberingHandler mOrderNumberingHandler;
    private Boolean fastDocument = null;
    private Boolean transformedDocument = null;
    private Boolean withoutTrTrack = null;
    private boolean hasSavedNumbering;


    public OrderManager(DocumentScreen documentScreen, NewDocumentCommand command, CursorRow m,
                        DocumentViewModel vm, Translator tr) {
        super(documentScreen, command, m, vm, new OrderChecker(), tr);
        String docTradeEntryId = m.getString("TradeEntryId");
        PassedParamForCommand kmTradeEntryId = CollectionsKt.firstOrNull(vm.getParams(), p -> p.name.equalsIgnoreCase("TradeEntryId"));
        String comTradeEntry = kmTradeEntryId == null ? null : kmTradeEntryId.value;
        // The TradeEntryId from the document row wins, then one passed in the command parameters,
        // then a fresh UUID. The last two are written back into the context row so they are saved
        // with the document.
        if (!StringExtKt.isNullOrBlank(docTradeEntryId)) {
            tradeEntryId = docTradeEntryId;
        } else if (!StringExtKt.isNullOrBlank(comTradeEntry)) {
            tradeEntryId = comTradeEntry;
            mContextRow.put("TradeEntryId", comTradeEntry);
        } else {
            tradeEntryId = UUID.randomUUID().toString();
            mContextRow.put("TradeEntryId", tradeEntryId);
        }
        // A non-blank DocumentNumberingId means the document already has its numbering saved.
        this.hasSavedNumbering =  !StringExtKt.isNullOrBlank( m.getString("DocumentNumberingId", "") );

        this.commercialPolicyHandler = new CommercialPolicyHandler( vm );
        this.saveHandler = new OrderSaveHandler(this, mVm);
        this.mFastInputHandler = new FastInputHandler(documentScreen);
        this.mCalculator = new OrderCalculator(mDocumentScreen);
        this.mOrderNumberingHandler = new OrderNumberingHandler();

        // Location is recorded only when fine location permission is already granted. The last
        // known location arrives asynchronously and may be null, in which case no coordinates are
        // stored.
        if (ActivityCompat.checkSelfPermission(documentScreen,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(documentScreen);
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    mContextRow.put("Latitude",  location.getLatitude());
                    mContextRow.put("Longitude",  location.getLongitude());
                }
            });
        }
    }

    /**
     * Counts unique item ids, so repeated lines of one item count once.
     */
    private static int getDistinctItemsInOrder(ArrayList<String> itemIdList) {
        return new HashSet<>(itemIdList).size();
    }

    public void setJobId(int jobId) {
        mContextRow.put("JobId", jobId);
    }

    public void setCalcId(int calcId) {
        mContextRow.put("CalcId", calcId);
    }

    @Override
    public DocumentCloseInfo getDocumentCloseInfo() {
        return new DocumentCloseInfo(true, true, getString("Θέλετε να ολοκληρώσετε το έγγραφο ή να το αποθηκεύσετε; \n (η οριστικοποίηση του εγγράφου δεν θα σας επιτρέψει να κάνετε περαιτέρω αλλαγές)"),
                getString("Οριστικοποίηση"), getString("Αποθήκευση"), getString("Ακύρωση"));
    }

    @Override
    public void onCreationFinished() {
        super.onCreationFinished();
        checkAllowOrderCalculation();
    }

    @Override
    protected void onDetailsReady() {
        super.onDetailsReady();

        CursorRow data = gatherData();
        String docTypeId = data.getString("o.DocumentTypeId");
        String customerSiteId = data.getString("o.CustomerSiteId");
        String customerId = data.getString("o.CustomerId");
        int priceDecs = findPriceDecsByCustomer(customerId);
        int valueDecs = findValueDecsByCustomer(customerId);
        String paymentTermId = data.getString("o.PaymentTermId");
        String contractId = data.getString("o.ContractId");
        String cmpSiteId = data.getString("o.CompanySiteId");
        String cmpId = data.getString("o.CompanyId");


        mOrderNumberingHandler.setCompanySiteId(cmpSiteId);
        mOrderNumberingHandler.setCompanyId(cmpId);

        mCalculator.setCustomerId(customerId)
                .setCustomerSiteId(customerSiteId)
                .setDocumentId(mDocumentID)
                .setPaymentTermId(paymentTermId)
                .setContractId(contractId)
                .setCompanyId(cmpId)
                .setCompanySiteId(cmpSiteId)
                .setDocumentTypeId(docTypeId)
                .setValueDecs(valueDecs)
                .setPriceDecs(priceDecs)
                .setStore(getOrderStore());

        // Documents that cannot be edited get a read-only header view.
        if (!canEditDocument()) {
            mDetailsFragment.getDetailView().setReadOnly(true);
        }
        lockPaymentTerm(customerId);
        updateDetailNumbering();
        updateDetailEditable();
    }

    @Override
    protected void onItemsListReady() {
        super.onItemsListReady();
        if (mListCommand != null && mListCommand.fastInputEnabled) {
            // Fast input restores its saved state when a loaded state exists.
            mFastInputHandler.setup(getAdapter(), mLoadedState == null ? null : mLoadedState.fastInputState);
        }
        calculateHeaderData();
        refreshDocumentTotals();
        refreshFooter();
        updateDetailEditable();
    }


    public void processSelectionData(ArrayList<RowDataWithQty> rows, final boolean peekNewItem) {
        // The calculator is re-synced from the current header first, because header fields may
        // have changed since the details were ready.
        checkCalculatorState();
        try {
            OrderStore store = getOrderStore();
            if (store == null) {
                throw new Exception(getString("Σφάλμα κατά την ανάγνωση της αποθήκης παραγγελιών"));
            }
            StoreItemsUpdater updater = createStoreItemUpdater();
            HashMap<String, CursorRow> itemData = new HashMap<>();
            if (updater != null && updater.filterColumn != null) {

                // Null filter values are skipped, so rows lacking the column never take part in
                // the item lookup.
                List<String> groups = rows.stream()
                        .map(p -> p.getData().getString(updater.filterColumn))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                itemData = updater.getItemsData(groups, updater.filterColumn);
            }

            for (RowDataWithQty row : rows) {
                CursorRow data = row.getData();

                // Rows without a price are replaced by the full item data looked up through the
                // updater's filter column. The quantities and collection fields are copied over
                // first so they survive the swap. If no item data is found for the group, the
                // original row is kept.
                if (!data.contains("price") && updater != null && updater.filterColumn != null) {
                    String group = data.getString(updater.filterColumn);
                    CursorRow itemDatum = itemData.get(group);
                    if( itemDatum != null) {
                        itemDatum.put("QuantityUnit1", row.getQuantity());
                        itemDatum.put("QuantityUnit2", row.getData().get("QuantityUnit2"));
                        itemDatum.put("QuantityUnit3", row.getData().get("QuantityUnit3"));
                        itemDatum.put("CollectionLineId", data.getString("CollectionLineId"));
                        itemDatum.put("CustomerItemCollId", data.get("CustomerItemCollId"));
                        itemDatum.put("CustomerItemCollNum", data.get("CustomerItemCollNum"));
                        data = itemDatum;
                    }
                }

                MeasurementUnitsHandler measurementUnitsHandler = new MeasurementUnitsHandler( new SFAMUValuesProvider());
                // Unit conversions are applied from QuantityUnit1 before transformation, so every
                // derived row sees consistent quantities in all units.
                measurementUnitsHandler.applyMUCalculations(data, "QuantityUnit1", data.get("QuantityUnit1"));

                List<CursorRow> transformedDocs = transformOrderItemData(data);
                for(CursorRow transformedDoc : transformedDocs) {
                    BigDecimal quantityUnit1 = transformedDoc.getBigDecimal("QuantityUnit1", 2);
                    // Rows whose quantity rounds to zero at two decimals are neither stored nor
                    // shown. BigDecimal.equals also compares scale, so a zero only matches when
                    // its scale is the same as ZERO's.
                    if (Objects.equals(quantityUnit1, BigDecimal.ZERO)) {
                        continue;
                    }
                    BigDecimal extraDiscount = row.getExtraDiscount();
                    BigDecimal extraDiscount2 = row.getExtraDiscount2();
                    StoreItem storeItem = store.addItem(transformedDoc, false);
                    if (storeItem instanceof OrderStoreItem) {

                        // A non-zero extra discount overwrites any existing EXTRA1 entry as a pure
                        // percentage, with its value set to zero. The entry is created first if
                        // the line has none.
                        if (!extraDiscount.equals( BigDecimal.ZERO)) {
                            LineDiscountData discountData = ((OrderStoreItem) storeItem).getLineDiscountData();
                            LineDiscountDetails discountDetails = discountData.getDiscountByTypeId(DiscountType.EXTRA1_DISCOUNT.toInt());
                            if (discountDetails == null) {
                                discountDetails = new LineDiscountDetails();
                                discountData.getDiscountDetails().put(DiscountType.EXTRA1_DISCOUNT.toInt(), discountDetails);
                            }
                            discountDetails.setDiscountValue(BigDecimal.ZERO);
                            discountDetails.setDiscountPercent(extraDiscount);
                            discountDetails.setDiscountTypeId(DiscountType.EXTRA1_DISCOUNT.toInt());
                            discountDetails.setDiscountKind(1);
                        }
                        // EXTRA2 is handled the same way as EXTRA1, independently of it.
                        if (!extraDiscount2.equals( BigDecimal.ZERO)) {
                            LineDiscountData discountData = ((OrderStoreItem) storeItem).getLineDiscountData();
                            LineDiscountDetails discountDetails = discountData.getDiscountByTypeId(DiscountType.EXTRA2_DISCOUNT.toInt());
                            if (discountDetails == null) {
                                discountDetails = new LineDiscountDetails();
                                discountData.getDiscountDetails().put(DiscountType.EXTRA2_DISCOUNT.toInt(), discountDetails);
                            }
                            discountDetails.setDiscountValue(BigDecimal.ZERO);
                            discountDetails.setDiscountPercent(extraDiscount2);
                            discountDetails.setDiscountTypeId(DiscountType.EXTRA2_DISCOUNT.toInt());
                            discountDetails.setDiscountKind(1);
                        }

                    }
                    getAdapter().addItem(transformedDoc, false, peekNewItem);
                }

            }
            // Listeners are told once after the whole batch rather than once per item.
            store.notifyListeners(ChangeType.CHANGE, null);
        } catch (Exception e) {
            mVm.reportError(e, true);
        } finally {
            updateDetailEditable();
        }
    }

    @Override
    protected void processSelection(@Nullable ItemSelectionJob selectionJob) {
        // Empty or missing selections end here. A job that exists is still marked done, so it does
        // not stay pending.
        if( selectionJob == null || selectionJob.getResultItems() == null || selectionJob.getResultItems().isEmpty()) {
            if( selectionJob != null) {
                setSelectionJobDone(selectionJob);
            }
            mVm.showToast("Καμία επιλογή");
            return;
        }

        ArrayList<RowDataWithQty> data = new ArrayList<>();
        // A single picked row carrying a CustomerItemCollId with AddAll = 1 stands for a whole
        // customer item collection, so every line of that collection is loaded instead of adding
        // the picked row itself.
        if(selectionJob.getResultItems().size() == 1 &&  (selectionJob.getResultItems().get(0).getData().get("CustomerItemCollId") != null && Objects.equals(selectionJob.getResultItems().get(0).getData().getInt("AddAll"), 1))) {
            if(getOrderStore() == null) {
                return;
            }
            int maxCollNum = 0;
            String collId = selectionJob.getResultItems().get(0).getData().getString("CustomerItemCollId");
            // In a fast document the same collection may already have been added; the highest
            // CustomerItemCollNum among stored items is found so the new batch gets the next
            // number. For example, stored numbers 1 and 2 give a new batch numbered 3. Outside
            // fast documents the new batch always gets 1.
            if(isFastDocument()) {
                for (StoreItem item : getOrderStore().getStoredItems(true)) {
                    int collNum = item.getData().getInt("CustomerItemCollNum");
                    if (collNum > 0) {
                        if (collNum > maxCollNum) {
                            maxCollNum = collNum;
                        }
                    }
                }
            }

            List<RowDataWithQty> collItems = getCollectionItems(collId, maxCollNum);
            data.addAll(collItems);
        }

        else {
            for (StoreItem rowDataWithQty : selectionJob.getResultItems()) {
                BigDecimal qty = rowDataWithQty.getData().mData.getBigDecimal("QuantityUnit1", 2);
                RowDataWithQty row = new RowDataWithQty(rowDataWithQty.getWritableDataCopy(), qty,
                rowDataWithQty.getData().mData.getBigDecimal("DiscountExtra1Perc", 2),
                rowDataWithQty.getData().mData.getBigDecimal("DiscountExtra2Perc", 2)
                );
                // Rows picked one by one do not belong to a collection, so any collection fields
                // copied from the source are dropped.
                row.getData().remove("CollectionLineId");
                row.getData().remove("CustomerItemCollId");
                row.getData().remove("CustomerItemCollNum");
                data.add(row);
            }
        }
        // The built rows are processed first, and only then is the job marked done and the base
        // handling run.
        processSelectionData(data, false);
        setSelectionJobDone(selectionJob);
        super.processSelection(selectionJob);
        updateDetailEditable();
    }

    private List<RowDataWithQty> getCollectionItems(String collId, int maxCollNum) {
        try (MainDBHelper dbHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            List<RowDataWithQty> result = new ArrayList<>();
            // IAKey joins the company item id with the three Atlo ids, using empty text for nulls,
            // so the key is never null even when an Atlo id is missing. Items belong either to the
            // document's company or to the system company.
            String sql = "SELECT i.CompanyItemId || '|' || ifNull(cicl.AtloId1, '') || '|' || ifNull(cicl.AtloId2, '') || '|' || ifNull(cicl.AtloId3, '') AS IAKey," +
                            "cicl.CICoId CustomerItemCollId,cicl.CustomerItemCollLinesId as CollectionLineId, cicl.* " +
                            "  FROM CustomerItemCollLines  cicl " +
                            "JOIN Documents d ON d.DocumentId = ? "+
                            "LEFT JOIN companies sys ON sys.IsSystem = 1 "+
                            "JOIN items i ON i.ItemId = cicl.ItemId AND (i.CompanyId = d.CompanyId OR i.CompanyId = sys.CompanyId) "+
                            "where CICoId = ?";
            try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mDocumentID), String.valueOf(collId)})) {
                while (cursor.moveToNext()) {
                    CursorRow row = CursorUtils.getRow(cursor);
                    row.put("CustomerItemCollId", collId);
                    // Every row of one load shares the same collection number, maxCollNum + 1,
                    // which keeps repeated loads of one collection apart.
                    row.put("CustomerItemCollNum", maxCollNum+1);
                    // The line id is cleared because these rows are new order lines, not yet
                    // linked to a saved collection line.
                    row.put("CollectionLineId", null);
                    // The collection's AQty, read with two decimals, becomes the proposed quantity
                    // for each line.
                    result.add(new RowDataWithQty(row, row.getBigDecimal("AQty", 2)));
                }
            }
            return result;
        }
    }

    @Override
    public CursorRow gatherData(boolean updateAnyway) {
        CursorRow row =  super.gatherData(updateAnyway);
        // The transform flag is sent as the text "1" or "0".
        row.put("_in_transform_", isTransformedDocument() ? "1": "0");
        return row;
    }

    private void checkCalculatorState() {
        CursorRow data = gatherData();
        String docTypeId = data.getString("o.DocumentTypeId");
        String customerSiteId = data.getString("o.CustomerSiteId");
        String customerId = data.getString("o.CustomerId");
        int priceDecs = findPriceDecsByCustomer(customerId);
        int valueDecs = findValueDecsByCustomer(customerId);
        String paymentTermId = data.getString("o.PaymentTermId");
        String contractId = data.getString("o.ContractId");
        String cmpSiteId = data.getString("o.CompanySiteId");
        String cmpId = data.getString("o.CompanyId");

        mCalculator.setCustomerId(customerId)
                .setCustomerSiteId(customerSiteId)
                .setDocumentId(mDocumentID)
                .setPaymentTermId(paymentTermId)
                .setContractId(contractId)
                .setCompanyId(cmpId)
                .setCompanySiteId(cmpSiteId)
                .setDocumentTypeId(docTypeId)
                .setPriceDecs(priceDecs)
                .setValueDecs(valueDecs)
                .setStore(getOrderStore());

    }
}
