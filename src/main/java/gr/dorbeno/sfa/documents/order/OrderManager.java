/*
 * Runs an order document screen. It turns item selections into store lines, and recalculates line
 * and header totals on a background thread whenever lines or header widgets change. It keeps
 * dependent header widgets and the document numbering in step, and writes the header, lines,
 * discounts, taxes and usage balances to SQLite in one transaction. Shared state lives in
 * mContextRow (totals, numbering, location, status flags) and in the OrderStore, which each
 * background recalculation brackets with lock() and unlock(). mCalculator has to be primed with
 * customer, site, document type and store by onDetailsReady, checkCalculatorState or
 * onValueChanged before it calculates lines. Server results from commercialPolicyHandler are
 * merged back by commercialPolicyReceived and applyOrderDataset.
 */
package gr.dorbeno.sfa.documents.order;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentCloseInfo;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.data.Document;
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler;
import gr.dorbeno.sfa.documents.order.items.ItemDataTransformer;
import gr.dorbeno.sfa.documents.order.listcommands.DiscountsDetailsView_Header;
import gr.dorbeno.sfa.documents.order.save.OrderSaveHandler;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.documents.order.store.items.StoreItemsUpdater;
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;
import gr.dorbeno.sfa.documents.utils.CommercialPolicyHandler;
import gr.dorbeno.sfa.documents.utils.OrderDataSet;
import gr.dorbeno.sfa.documents.utils.OrderDatasetLoader;
import gr.dorbeno.sfa.documents.utils.numberings.NumberingInfo;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.modules.my_data.MyDataModule;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionJob;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ApplyExtraDiscountCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.DisplayHeaderDiscountsCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.DisplaySummaryCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.RevertExtraDiscountCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.BaseCommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.SQLiteDatabaseExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncContext;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.MessageThrowable;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kotlin.collections.CollectionsKt;

import static java.lang.Math.abs;

/**
 * Manages an order document: setup, detail and item-list callbacks,
 * item selection handling and customer item collection lookup.
 *
 * Is responsible to handle the documents
 *
 * Document manager for orders: reacts to header widget changes by recalculating lines and totals
 * off the UI thread, and keeps dependent header widgets in step with the chosen customer, site and
 * document type.
 */
@SuppressWarnings("Convert2Lambda")
public class OrderManager extends DocumentManager {

    public static final int EXTERNAL_STORAGE_SAVE_ORDERPDFFILE = 307;
    /**
     * Kinds whose usage rows go to the Quantity and Value columns of UseItemBalance when usage is
     * managed; the list is pipe separated so that a kind is matched as a whole token.
     */
    private static final String INVOICE_DOCUMENTS = "3|4|5|20|21|25";
    /**
     * Kinds treated as returns: their usage rows go to ReturnQuantity and ReturnValue instead of
     * Quantity and Value, and they also count as kinds with usage.
     */
    private static final String RETURNS_DOCUMENTS = "6|7|12|22|23|24";
    /**
     * Both lists are wrapped in pipes at each end, giving "|3|4|5|20|21|25|6|7|12|22|23|24|", so
     * testing contains("|" + kind + "|") matches kind 5 but not kind 2, even though 20 and 21
     * start with 2.
     */
    private static final String DOCUMENT_KINDS_WITH_USE = "|"+INVOICE_DOCUMENTS + "|" + RETURNS_DOCUMENTS + "|";
    public static final String TAG = "OrderManager";
    /**
     * Runs and remembers the server calculation. Its getCalculated() flag decides whether the
     * document counts as calculated, which hides the calculation menu item and blocks a non-fuel
     * local save.
     */
    public final CommercialPolicyHandler commercialPolicyHandler;
    /**
     * Written to Documents.TradeEntryId on every save and fixed once in the constructor.
     */
    private final String tradeEntryId;
    /**
     * Performs the Offline, Direct or Submit save that saveDocument and saveWithoutChecks choose.
     */
    private final OrderSaveHandler saveHandler;
    /**
     * Customer and site seen by the last contract check; a change in either makes
     * checkContractChange re-select the current contract. Both start null, so the first check
     * always counts as a change.
     */
    private String lastContractCustomer;
    private String lastContractCustomerSite;
    /**
     * Discounts as they were before the last ApplyExtraDiscountCommand; the footer listener hands
     * them to RevertExtraDiscountCommand so it can restore them.
     */
    private HashMap<String, Double> initialDiscounts = new HashMap<>();
    private final FastInputHandler mFastInputHandler;
    /**
     * Line and header calculator. It works from the customer, site, document type, decimals and
     * store given through its fluent setters, so these must be refreshed before
     * performLineCalculations runs.
     */
    private final OrderCalculator mCalculator;
    /**
     * Holds company and site for numbering lookups; incrementNumbering and calculateOrderNumbering
     * go through it.
     */
    private final OrderNumberingHandler mOrderNumberingHandler;
    /**
     * Cached lookups: null means not yet read, or the last read failed, so the next call queries
     * again. setIsFastDocument overwrites fastDocument, and a site change in onValueChanged resets
     * withoutTrTrack.
     */
    private Boolean fastDocument = null;
    private Boolean transformedDocument = null;
    private Boolean withoutTrTrack = null;
    /**
     * True once a numbering is stored for this document, either loaded with it or set by
     * incrementNumbering. It freezes the numbering, locks the document type widgets and keeps the
     * numbering fields on draft saves.
     */
    private boolean hasSavedNumbering;


    /**
     * Resolves the trade entry id, creates the helpers and, if fine location permission was
     * already granted, asks for the last known location without blocking the screen.
     */
    public OrderManager(DocumentScreen documentScreen, NewDocumentCommand command, CursorRow contextRow,
                        DocumentViewModel vm, Translator translator) {
        super(documentScreen, command, contextRow, vm, new OrderChecker(), translator);
        String docTradeEntryId = contextRow.getString("TradeEntryId");
        // Command parameters are matched by name ignoring case; a missing parameter leaves
        // comTradeEntry null.
        PassedParamForCommand tradeEntryParam = CollectionsKt.firstOrNull(vm.getParams(), p -> p.name.equalsIgnoreCase("TradeEntryId"));
        String comTradeEntry = tradeEntryParam == null ? null : tradeEntryParam.value;
        // Priority: the id already on the loaded row, then the command parameter, then a fresh
        // UUID. Only the latter two are copied into mContextRow, since the first is already there.
        if (!StringExtKt.isNullOrBlank(docTradeEntryId)) {
            tradeEntryId = docTradeEntryId;
        } else if (!StringExtKt.isNullOrBlank(comTradeEntry)) {
            tradeEntryId = comTradeEntry;
            mContextRow.put("TradeEntryId", comTradeEntry);
        } else {
            tradeEntryId = UUID.randomUUID().toString();
            mContextRow.put("TradeEntryId", tradeEntryId);
        }
        // A loaded document that already has a DocumentNumberingId keeps it: incrementNumbering
        // and calculateOrderNumbering then do nothing.
        this.hasSavedNumbering =  !StringExtKt.isNullOrBlank( contextRow.getString("DocumentNumberingId", "") );

        this.commercialPolicyHandler = new CommercialPolicyHandler( vm );
        this.saveHandler = new OrderSaveHandler(this, mVm);
        this.mFastInputHandler = new FastInputHandler(documentScreen);
        this.mCalculator = new OrderCalculator(mDocumentScreen);
        this.mOrderNumberingHandler = new OrderNumberingHandler();

        // Location is only read when permission was granted earlier; no request is made here.
        // getLastLocation completes later, so Latitude and Longitude can arrive after the screen
        // is built or not at all, and saveToDatabase writes them only when finalising.
        if (ActivityCompat.checkSelfPermission(documentScreen,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(documentScreen);
            // The success listener runs later. A null location, such as when none is cached,
            // leaves both fields unset.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    mContextRow.put("Latitude",  location.getLatitude());
                    mContextRow.put("Longitude",  location.getLongitude());
                }
            });
        }
    }

    /**
     * Counts distinct item ids: for example [A, B, A] gives 2. A null id counts as one distinct
     * value.
     */
    private static int getDistinctItemsInOrder(ArrayList<String> itemIdList) {
        return new HashSet<>(itemIdList).size();
    }

    /**
     * Writes JobId into mContextRow, the shared header row.
     */
    public void setJobId(int jobId) {
        mContextRow.put("JobId", jobId);
    }

    /**
     * CalcId ties the document to a server calculation. It becomes 0 on a calculation error or a
     * revert with deleteSubmit, and null when onDataChanged or onValueChanged finds the document
     * no longer calculated.
     */
    public void setCalcId(int calcId) {
        mContextRow.put("CalcId", calcId);
    }

    /**
     * Builds the close prompt with translated finalise, save and cancel captions; the message
     * warns that finalising allows no further changes.
     */
    @Override
    public DocumentCloseInfo getDocumentCloseInfo() {
        return new DocumentCloseInfo(true, true, getString("Θέλετε να ολοκληρώσετε το έγγραφο ή να το αποθηκεύσετε; \n (η οριστικοποίηση του εγγράφου δεν θα σας επιτρέψει να κάνετε περαιτέρω αλλαγές)"),
                getString("Οριστικοποίηση"), getString("Αποθήκευση"), getString("Ακύρωση"));
    }

    /**
     * After the base class finishes building the screen, shows or hides the server calculation
     * menu item.
     */
    @Override
    public void onCreationFinished() {
        super.onCreationFinished();
        checkAllowOrderCalculation();
    }

    /**
     * Primes the calculator from the header once the detail view exists, then applies edit locks.
     * It must run before any line is calculated, because otherwise mCalculator holds no customer,
     * document type or decimals.
     */
    @Override
    protected void onDetailsReady() {
        super.onDetailsReady();

        // Header values are read from the gathered row under keys prefixed with "o.".
        CursorRow data = gatherData();
        String docTypeId = data.getString("o.DocumentTypeId");
        String customerSiteId = data.getString("o.CustomerSiteId");
        String customerId = data.getString("o.CustomerId");
        // Price and value decimals come from the customer's currency, and default to 2 when the
        // customer or currency is not found.
        int priceDecs = findPriceDecsByCustomer(customerId);
        int valueDecs = findValueDecsByCustomer(customerId);
        String paymentTermId = data.getString("o.PaymentTermId");
        String contractId = data.getString("o.ContractId");
        String cmpSiteId = data.getString("o.CompanySiteId");
        String cmpId = data.getString("o.CompanyId");


        // The company and site set here are the ones numbering lookups use until a header change
        // sets them again.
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

        // A document that cannot be edited gets its whole detail view made read-only; the calls
        // that follow still adjust single widgets.
        if (!canEditDocument()) {
            mDetailsFragment.getDetailView().setReadOnly(true);
        }
        // Each call adjusts different widgets: payment for the customer, then the document type
        // and its dependents once a numbering is saved, then the document type depending on
        // whether lines exist.
        lockPaymentTerm(customerId);
        updateDetailNumbering();
        updateDetailEditable();
    }

    /**
     * Sets up fast keyboard input when the list command allows it, restoring the saved input state
     * if the screen was recreated. It then computes and shows the totals of the loaded lines.
     */
    @Override
    protected void onItemsListReady() {
        super.onItemsListReady();
        if (mListCommand != null && mListCommand.fastInputEnabled) {
            mFastInputHandler.setup(getAdapter(), mLoadedState == null ? null : mLoadedState.fastInputState);
        }
        // calculateHeaderData fills the totals in mContextRow, and the two refresh calls only read
        // them, so it must run first.
        calculateHeaderData();
        refreshDocumentTotals();
        refreshFooter();
        updateDetailEditable();
    }


    /**
     * Adds selected rows to the order store and the list. A row may be replaced by fresh item data
     * from the updater. Each row is run through unit conversion and the insert-mode transformer,
     * and each resulting row with a nonzero first quantity becomes a store item that carries any
     * extra discounts. Listeners are notified once at the end, not per item. Errors are reported,
     * and the document type lock is refreshed in every case.
     */
    public void processSelectionData(ArrayList<RowDataWithQty> rows, final boolean peekNewItem) {
        // Re-primes the calculator from the current header, since a selection can arrive after
        // header changes.
        checkCalculatorState();
        try {
            OrderStore store = getOrderStore();
            if (store == null) {
                throw new Exception(getString("Σφάλμα κατά την ανάγνωση της αποθήκης παραγγελιών"));
            }
            // The updater is null when customer, site or document type is missing or when the
            // command has no UPDATE_ITEMS action; rows then keep the data they were selected with.
            StoreItemsUpdater updater = createStoreItemUpdater();
            HashMap<String, CursorRow> itemData = new HashMap<>();
            if (updater != null && updater.filterColumn != null) {

                // Collects the group key of every row so that item data is fetched in one call
                // rather than once per row; rows without the key are left out of the lookup.
                List<String> groups = rows.stream()
                        .map(p -> p.getData().getString(updater.filterColumn))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                itemData = updater.getItemsData(groups, updater.filterColumn);
            }

            for (RowDataWithQty row : rows) {
                CursorRow data = row.getData();

                // A row without a price column is swapped for the fetched data of its group, which
                // takes over the quantities and collection markers of the selection. A group with
                // no fetched data keeps the selected row.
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
                        // From here on the fetched row is used, and the other columns of the
                        // selection row are dropped.
                        data = itemDatum;
                    }
                }

                // A new unit handler per row recalculates the other unit quantities from
                // QuantityUnit1.
                MeasurementUnitsHandler measurementUnitsHandler = new MeasurementUnitsHandler( new SFAMUValuesProvider());
                measurementUnitsHandler.applyMUCalculations(data, "QuantityUnit1", data.get("QuantityUnit1"));

                // The transformer chosen by mItemInsertMode can turn one row into several; when
                // there is no transformer, nothing is added.
                List<CursorRow> transformedDocs = transformOrderItemData(data);
                for(CursorRow transformedDoc : transformedDocs) {
                    BigDecimal quantityUnit1 = transformedDoc.getBigDecimal("QuantityUnit1", 2);
                    // A zero first quantity skips the transformed row: neither the store nor the
                    // list receives it.
                    if (Objects.equals(quantityUnit1, BigDecimal.ZERO)) {
                        continue;
                    }
                    BigDecimal extraDiscount = row.getExtraDiscount();
                    BigDecimal extraDiscount2 = row.getExtraDiscount2();
                    // The item is added without notifying listeners; the single notification after
                    // the loop starts one recalculation for the whole selection.
                    StoreItem storeItem = store.addItem(transformedDoc, false);
                    if (storeItem instanceof OrderStoreItem) {

                        // A nonzero first extra discount from the selection creates or overwrites
                        // the line's EXTRA1 detail, as a percentage with value 0 and kind 1.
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
                        // The same is done for the second extra discount, which is kept under its
                        // own type id so both can sit on one line.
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
                    // The list receives the transformed row as well; peekNewItem is passed through
                    // to the adapter.
                    getAdapter().addItem(transformedDoc, false, peekNewItem);
                }

            }
            // One CHANGE notification with null data; onDataChanged then recalculates every line
            // and the header in the background.
            store.notifyListeners(ChangeType.CHANGE, null);
        } catch (Exception e) {
            mVm.reportError(e, true);
        } finally {
            // Runs even after an error, so that the document type lock matches whether any line
            // was added.
            updateDetailEditable();
        }
    }

    /**
     * Turns a finished item selection into rows for processSelectionData. A single selected
     * collection entry flagged AddAll expands into all lines of that customer collection.
     * Otherwise each chosen item is copied with its quantity and extra discounts, and stripped of
     * collection markers. A null or empty result only marks the job done and shows a toast.
     */
    @Override
    protected void processSelection(@Nullable ItemSelectionJob selectionJob) {
        if( selectionJob == null || selectionJob.getResultItems() == null || selectionJob.getResultItems().isEmpty()) {
            if( selectionJob != null) {
                setSelectionJobDone(selectionJob);
            }
            mVm.showToast("Καμία επιλογή");
            return;
        }

        ArrayList<RowDataWithQty> data = new ArrayList<>();
        // Collection expansion needs exactly one result that has a CustomerItemCollId and AddAll
        // equal to 1.
        if(selectionJob.getResultItems().size() == 1 &&  (selectionJob.getResultItems().get(0).getData().get("CustomerItemCollId") != null && Objects.equals(selectionJob.getResultItems().get(0).getData().getInt("AddAll"), 1))) {
            if(getOrderStore() == null) {
                return;
            }
            // Collection instances are numbered so that the same collection can be added more than
            // once. Only fast documents look for the highest number in use; others start from 0,
            // so their new lines always get 1.
            int maxCollNum = 0;
            String collId = selectionJob.getResultItems().get(0).getData().getString("CustomerItemCollId");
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
            // Plain selections: the quantity and both extra discount percentages are read at two
            // decimals from the selection data.
            for (StoreItem item : selectionJob.getResultItems()) {
                BigDecimal qty = item.getData().mData.getBigDecimal("QuantityUnit1", 2);
                RowDataWithQty row = new RowDataWithQty(item.getWritableDataCopy(), qty,
                item.getData().mData.getBigDecimal("DiscountExtra1Perc", 2),
                item.getData().mData.getBigDecimal("DiscountExtra2Perc", 2)
                );
                // Collection markers are removed, so a plain selection never joins an existing
                // collection group.
                row.getData().remove("CollectionLineId");
                row.getData().remove("CustomerItemCollId");
                row.getData().remove("CustomerItemCollNum");
                data.add(row);
            }
        }
        // Lines are added before the job is marked done and before the base class processes it.
        processSelectionData(data, false);
        setSelectionJobDone(selectionJob);
        super.processSelection(selectionJob);
        updateDetailEditable();
    }

    /**
     * Reads the lines of one customer item collection, keeping only items of this document's
     * company or of the system company. Each row is tagged with the collection id and the next
     * collection number, its CollectionLineId is cleared, and its AQty becomes the quantity at two
     * decimals. A collection with no lines gives an empty list.
     */
    private List<RowDataWithQty> getCollectionItems(String collId, int maxCollNum) {
        try (MainDBHelper dbHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            List<RowDataWithQty> result = new ArrayList<>();
            // IAKey joins the company item id and the three Atlo ids with '|', using empty text
            // for missing ids.
            String sql = "SELECT i.CompanyItemId || '|' || ifNull(cicl.AtloId1, '') || '|' || ifNull(cicl.AtloId2, '') || '|' || ifNull(cicl.AtloId3, '') AS IAKey," +
                            "cicl.CICoId CustomerItemCollId,cicl.CustomerItemCollLinesId as CollectionLineId, cicl.* " +
                            "  FROM CustomerItemCollLines  cicl " +
                            "JOIN Documents d ON d.DocumentId = ? "+
                            "LEFT JOIN companies sys ON sys.IsSystem = 1 "+
                            "JOIN items i ON i.ItemId = cicl.ItemId AND (i.CompanyId = d.CompanyId OR i.CompanyId = sys.CompanyId) "+
                            "where CICoId = ?";
            // Both ids are bound as parameters. String.valueOf turns a null id into the text
            // "null", which matches no row.
            try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mDocumentID), String.valueOf(collId)})) {
                while (cursor.moveToNext()) {
                    CursorRow row = CursorUtils.getRow(cursor);
                    row.put("CustomerItemCollId", collId);
                    row.put("CustomerItemCollNum", maxCollNum+1);
                    row.put("CollectionLineId", null);
                    result.add(new RowDataWithQty(row, row.getBigDecimal("AQty", 2)));
                }
            }
            return result;
        }
    }

    /**
     * Adds the _in_transform_ flag, "1" or "0", to every gathered header row, so users of the row
     * can tell a document that is linked in EntriesRelations.
     */
    @Override
    public CursorRow gatherData(boolean updateAnyway) {
        CursorRow row =  super.gatherData(updateAnyway);
        row.put("_in_transform_", isTransformedDocument() ? "1": "0");
        return row;
    }

    /**
     * Same calculator priming as onDetailsReady; runs before selected items are processed so the
     * calculator reflects the current header.
     */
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

    /**
     * Returns the price decimals of the customer's currency, or 2 when the customer does not join
     * to exactly one currency row or the read fails. The query runs once to count rows and again
     * through SingleLineQueryResult to read the value. The id is embedded with its quotes doubled,
     * and a null customer becomes the text "null", which matches nothing.
     */
    private int findPriceDecsByCustomer(String customer) {
        //Get a reference to the readable version of the database class
        try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase database = helper.getReadableDatabase()) {
            int res = 2;
            String sql = "select curr.PriceDecs \n" +
                    " from Customers cust inner join Currencies curr on cust.CurrencyID = curr.CurrencyID \n" +
                    " where cust.CustomerId = '" + String.valueOf(customer).replace("'", "''") + "'";

            try (Cursor cur = database.rawQuery(sql, null)) {
                if (cur.getCount() != 1) {
                    return res;
                }

                res = new SingleLineQueryResult().executeQuery(sql).getInt();

            } catch (Exception e) {
                // the default precision is kept when the lookup fails
            }

            return res;
        }
    }

    /**
     * Same lookup for value decimals, with the same default of 2 and the same count-then-read
     * pattern; here a failure to open the database is also caught.
     */
    private int findValueDecsByCustomer(String customer) {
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

                res = new SingleLineQueryResult().executeQuery(sql).getInt();
            }

        } catch (Exception e) {
            // the default precision is kept when the lookup fails
        }

        return res;
    }

    /**
     * Returns the rows to insert for one selected row under the current insert mode; when no
     * transformer exists for that mode, the selection adds nothing.
     */
    private List<CursorRow> transformOrderItemData(CursorRow rowToTransform) {
        ItemDataTransformer transformer = ItemDataTransformer.getInstance(mItemInsertMode);
        if (transformer == null) {
            return new ArrayList<>();
        }
        return transformer.transformData(rowToTransform);
    }

    /**
     * Runs the base checks, then the order checks in a fixed order; each failing check shows one
     * warning and returns false. The order is: expired contract, balance when required, calculated
     * document on a non-fuel save, then for fuel saves missing fuel data, more than one fuel type
     * and missing justification, then zero prices (unless called from save), zero quantities and,
     * for fuel saves, lines below their minimum quantity.
     */
    @Override
    public boolean checkDocumentValidForSave(boolean isFuel, boolean isCalledFromSave) {
        if (!super.checkDocumentValidForSave(isFuel, isCalledFromSave)) {
            return false;
        }

        OrderStore store = getOrderStore();

        CursorRow orderHeader = gatherData();

        // The checker is cast to OrderChecker, the type the constructor hands to the base class.
        OrderChecker orderChecker = (OrderChecker) checker;
        // The dataset snapshots header, store lines and document id for the balance, fuel and
        // minimum quantity checks.
        OrderDataSet dataSet = OrderDataSet.fromOrder(gatherData(), store, mDocumentID);

        if (!orderChecker.isContractValid(orderHeader, mContextRow)) {
            mVm.showWarning("Η επιλεγμένη σύμβαση έχει λήξει. Η παραγγελία δεν μπορεί να αποθηκευτεί.");
            return false;
        }

        // Balance is checked only when the passed parameters ask for it; the warning lists the
        // offending items separated by commas.
        if (orderChecker.orderShouldCheckBalance(mPassedParams)) {
            List<String> itemsNotEnough = orderChecker.itemsWithNotEnoughBalance(dataSet.getLines());
            if (!itemsNotEnough.isEmpty()) {
                mVm.showWarning("Δεν υπάρχει επαρκές υπόλοιπο για την ολοκλήρωση της παραγγελίας\n%s", new String[]{StringExtKt.toString(itemsNotEnough, ",")});
                return false;
            }
        }

        // A server-calculated document cannot be saved locally except on the fuel path; the
        // calculation has to be reverted first.
        if (!isFuel && documentIsCalculated()) {
            mVm.showWarning("Δεν είναι επιτρεπτή η τοπική αποθήκευση ενός υπολογισμένου παραστατικού.\n" +
                    "Θα πρέπει πρώτα να αναιρεθεί ο υπολογισμός");
            return false;
        }

        if (isFuel && !orderChecker.areFuelDataFilled(orderHeader, dataSet.getLines())) {
            mVm.showWarning("Δεν έχετε συμπληρώσει όλα τα δεδομένα καυσίμων");
            return false;
        }

        if (isFuel && !orderChecker.isFuelDocumentCorrect(orderHeader, dataSet.getLines())) {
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
        List<String> itemsBelowMinQty = orderChecker.findItemsThatQtyIsLessThanMinQty(dataSet.getLines());

        // Only the fuel path stops on lines below their minimum. Item ids are mapped back to line
        // codes for the message, so an item on several lines is listed once per line.
        if (isFuel && !itemsBelowMinQty.isEmpty()) {
            //list the codes of the offending items
            StringBuilder strBuilder = new StringBuilder();
            String strCodes = StringExtKt.toString(itemsBelowMinQty, ",");
            for (String itemCode : strCodes.split(",")) {
                for (CursorRow row : dataSet.getLines()) {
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

    /**
     * A document counts as calculated exactly when the commercial policy handler says so;
     * checkAllowOrderCalculation and updateDocumentState build on this.
     */
    @Override
    public boolean documentIsCalculated() {
        return commercialPolicyHandler.getCalculated();
    }

    /**
     * Maps the flags to a save type, with copy taking precedence over cancel: both true gives
     * Offline, and neither gives Submit. The fast document flag is passed along.
     */
    @Override
    protected void saveDocument(Context context, boolean bCancel, boolean finalCheck, boolean bCopyDocument) {
        if (bCopyDocument) {
            saveHandler.save(OrderSaveHandler.SaveType.Offline, finalCheck, isFastDocument());
        } else if (bCancel) {
            saveHandler.save(OrderSaveHandler.SaveType.Direct, finalCheck, isFastDocument());
        } else {
            saveHandler.save(OrderSaveHandler.SaveType.Submit, finalCheck, isFastDocument());
        }
    }

    /**
     * Same mapping as saveDocument, but finalCheck is always true and the handler gets a trailing
     * true argument.
     */
    public void saveWithoutChecks(boolean bCancel, boolean bCopyDocument) {
        if (bCopyDocument) {
            saveHandler.save(OrderSaveHandler.SaveType.Offline, true, isFastDocument(), true);
        } else if (bCancel) {
            saveHandler.save(OrderSaveHandler.SaveType.Direct, true, isFastDocument(), true);
        } else {
            saveHandler.save(OrderSaveHandler.SaveType.Submit, true, isFastDocument(), true);
        }
    }

    /**
     * Forwards cancellation to the save handler.
     */
    public void cancelSave() {
        saveHandler.cancel();
    }

    /**
     * Increments the stored numbering counter for the document type, once per document. It returns
     * true without touching the database when a numbering was already saved, and records a
     * successful call in hasSavedNumbering. On a database error it reports and returns false,
     * leaving the flag false so that a retry increments again.
     */
    public boolean incrementNumbering(String companyId, String companySiteId, String docType, String deviceId) {
        //save that we have already called incrementNumbering. If user starts over from the beginning
        //the second time we will not increment his numbering
        if (hasSavedNumbering) return true;

        mOrderNumberingHandler.setCompanySiteId(companySiteId);
        mOrderNumberingHandler.setCompanyId(companyId);

        // The increment runs on a handle from getReadableDatabase, which closes together with the
        // helper when the block ends.
        try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase database = helper.getReadableDatabase()) {
            mOrderNumberingHandler.incrementNumbering(database, docType,
                    companyId, companySiteId, deviceId);
            hasSavedNumbering = true; //mark that we have called OrderNumberingHandler::incrementNumbering

        } catch (Exception e) {
            mVm.reportError(e, true);
            return false;
        }

        // Reached only on success: the document type widgets are locked now that the numbering is
        // fixed.
        updateDetailNumbering();
        return true;
    }

    /**
     * Once a numbering is saved, makes the docType widget and every editable widget bound to
     * docType read-only, so the type behind the issued number cannot change. Widgets that are
     * already read-only are skipped.
     */
    private void updateDetailNumbering() {
        if (!hasSavedNumbering) return;

        for (DetailItemWidget wd : mDetailsFragment.getDetailView().getWidgets()) {
            if (wd.isReadOnly()) continue;
            if ("docType".equalsIgnoreCase(wd.getName())) {
                wd.setReadOnly(true, true);
            } else {
                // Binding parents can be null for widgets without dependencies, and such widgets
                // stay as they are.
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

    /**
     * Temporary save: not finalised, no extra SQL, and with checks skipped so that an incomplete
     * document can still be stored.
     */
    @Override
    public int saveTemp() {
        return saveToDatabase(false, null, true);
    }

    /**
     * Full save with checks; bDocumentComplete alone chooses between the NEW and OFFLINE_FINAL
     * record status.
     */
    @Override
    public int saveToDatabase(boolean bDocumentComplete) {
        return saveToDatabase(bDocumentComplete, null, false);
    }

    /**
     * Lets a caller add its own statements to the same transaction; they run after the document's
     * statements.
     */
    public int saveToDatabase(boolean bDocumentComplete, List<SqlCommand> mSqlCommands) {
        return saveToDatabase(bDocumentComplete, mSqlCommands, false);
    }

    /**
     * Throws the given throwable as it is, also when it is checked: Kotlin code called here may
     * throw checked exceptions that the Java signatures do not declare.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed while
        // the throwable, checked or not, propagates unchanged. The declared return type lets
        // callers write throw rethrow$(x).
        throw (T) thrown;
    }

    /**
     * Saves the document with its lines, discounts and taxes to the database.
     * Returns 1 on success, -1 to -4 when a check fails and -99 on error.
     */
    private int saveToDatabase(boolean finalize, List<SqlCommand> extraTransactionSqls, boolean skipChecks) {
        // Builds every statement first and executes them only at the end, inside one transaction,
        // so a failure while building writes nothing. Check failures return their codes before
        // anything is built. Exceptions while building or executing are reported and give
        // RESULT_ERROR_HANDLED, and anything thrown outside that inner block is rethrown as it is.
        try {

            CursorRow document;
            document = this.gatherData();
            OrderStore store = getOrderStore();

            // Usage balances are managed only when the ExVanUse setting is on and the kind is in
            // DOCUMENT_KINDS_WITH_USE. For example, kind 6 with the setting on is managed and also
            // treated as a return.
            boolean unusedItemsAreManaged = settings.getExVanUse() && DOCUMENT_KINDS_WITH_USE.contains("|" + document.get("o.docTypeKind") + "|");

            boolean unusedItemsReturn = unusedItemsAreManaged && (("|" + RETURNS_DOCUMENTS + "|")
                    .contains("|" + (document.get("o.docTypeKind")) + "|"));
            // InUse is stored as "1" or "0" from this value.
            int inUseValue = unusedItemsAreManaged ? 1 : 0;
            int initial_balance = 0;
            int balance_total = 0;
            BigDecimal unusedItemValue = BigDecimal.ZERO;
            // Checks run in order: required fields, at least one line, nonzero quantities,
            // balance. The first failure returns its code, and nothing is saved.
            if (!skipChecks) {
                if (checker.checkRequiredFields(mDetailsFragment.getDetailView().getWidgets()) != null)
                    return RESULT_ERROR_MISSING_FIELDS;
                if (!checker.hasLines(store))
                    return RESULT_ERROR_NO_LINES;

                OrderChecker orderChecker = (OrderChecker) checker;
                if (!orderChecker.checkForZeroQuantity(store))
                    return RESULT_ERROR_QUANTITIES;

                if (!orderChecker.checkOrderBalance(mPassedParams, store))
                    return RESULT_ERROR_BALANCE;
            }

            Exception ex;
            try {
                // A missing store is turned into an exception so that it is reported like other
                // save errors.
                if (store == null)
                    throw new Exception(getString("Δεν ήταν δυνατή η φόρτωση των αποθηκευμένων δεδομένων"));

                List<SqlCommand> sqlCommands = new ArrayList<>();

                SqlCommand documentSQL = new SqlCommand();
                // INSERT OR REPLACE lets the same statement serve the first and every later save
                // of this document; each named parameter in the VALUES list is set below.
                documentSQL.setQuery("INSERT OR REPLACE INTO Documents (DocumentId,TradeEntryId,CompanyId,CompanySiteId,DocumentTypeId,CustomerId,PaymentTermId,ShippingMethodId,WarehouseId,WarehouseLocationId,MediatorRoleId,TraderId,TraderSiteId,CustomerSiteId,TraderVATStatusId,CurrencyId,DocumentNumber,DocumentDate,DeliveryDate,Comments,Payable,TotalValue,TotalDiscountValue,TotAftDiscNetValue,TotalGrossValue,TotalQuantity,TotAftDiscVATValue,Latitude,Longitude,DeliveryAddressId,RecordStatus,ContractId,HeaderDiscountPerc,HeaderDiscountValue,DocumentNumberingId,DocumentCode,RefDocumentCode,EntryStatus,CPApplied,TotalNetValue,TotalNetVATValue, InUse,Justification,Status,CancelledDocumentId,ServerCalculated,TotalExtraChargesValue,TotalExtraChargesVATValue,TotalRetentionsValue,TotalTaxValue,TotalTaxVATValue,ExecutionDate,ShipToCustomerID,ShipToCustomerSiteID,OrderedByCustomerID,OrderedByCustomerSiteID,OrderedByTraderID,OrderedByTraderSiteID,ShipToTraderID,TransportPurposeId,OtherTransPJustif,StringField1,StringField2,StringField3,StringField4,StringField5,StringField6,StringField7,FloatField1,FloatField2,FloatField3,FloatField4,FloatField5,FloatField6,FloatField7,LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7,DateField1,DateField2,DateField3,DateField4,BooleanField1,BooleanField2,BooleanField3,BooleanField4,FinDocumentId,OilRegCode,TIN,ElectrCompPayCode,OilTransportMean,OilTransMeanDescr,WorkShiftId,MDConError,EpAuthCode,EpSendStatus,SubmitsTaxInfo,AADEMARK,AADEUNIQUEID,AADEQRCODE,AADECANCELMARK,AADETRANSFAILURE,DrugstoreCreatedCoetId,DrugstoreCreatedDnumId,IsPrinted,InvoiceDelStatus,InvoiceRegStatus) " +
                        " VALUES (@DocumentId,@TradeEntryId,@CompanyId,@CompanySiteId,@DocumentTypeId,@CustomerId,@PaymentTermId,@ShippingMethodId,@WarehouseId,@WarehouseLocationId,@MediatorRoleId,@TraderId,@TraderSiteId,@CustomerSiteId,@TraderVATStatusId,@CurrencyId,@DocumentNumber,@DocumentDate,@DeliveryDate,@Comments,@Payable,@TotalValue,@TotalDiscountValue,@TotAftDiscNetValue,@TotalGrossValue,@TotalQuantity,@TotAftDiscVATValue,@Latitude,@Longitude,@DeliveryAddressId,@RecordStatus,@ContractId,@HeaderDiscountPerc,@HeaderDiscountValue,@DocumentNumberingId,@DocumentCode,@RefDocumentCode,@EntryStatus,@CPApplied,@TotalNetValue,@TotalNetVATValue ,@InUse,@Justification,@Status,@CancelledDocumentId,@ServerCalculated,@TotalExtraChargesValue,@TotalExtraChargesVATValue,@TotalRetentionsValue,@TotalTaxValue,@TotalTaxVATValue,@ExecutionDate,@ShipToCustomerID,@ShipToCustomerSiteID,@OrderedByCustomerID,@OrderedByCustomerSiteID,@OrderedByTraderID,@OrderedByTraderSiteID,@ShipToTraderID,@TransportPurposeId,@OtherTransPJustif,@StringField1,@StringField2,@StringField3,@StringField4,@StringField5,@StringField6,@StringField7,@FloatField1,@FloatField2,@FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7,@LookupField1,@LookupField2,@LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7,@DateField1,@DateField2,@DateField3,@DateField4,@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4,@FinDocumentId,@OilRegCode,@TIN,@ElectrCompPayCode,@OilTransportMean,@OilTransMeanDescr,@WorkShiftId,@MDConError,@EpAuthCode,@EpSendStatus,@SubmitsTaxInfo,@AADEMARK,@AADEUNIQUEID,@AADEQRCODE,@AADECANCELMARK,@AADETRANSFAILURE,@DrugstoreCreatedCoetId,@DrugstoreCreatedDnumId,@IsPrinted,@InvoiceDelStatus,@InvoiceRegStatus)");

                String docTypeId = document.getString("o.DocumentTypeId");
                String companySiteId = document.getString("o.CompanySiteId");
                String docNumberingId = document.getString("o.DocumentNumberingId");
                String paymentTermId = document.getString("o.PaymentTermId");
                String companyId = document.getString("o.CompanyId");
                String warehouseId = document.getString("o.WarehouseId");
                // SubmitsTaxInfo comes from the chosen numbering (see setOrderNumbering) and
                // decides which tax submission fields are written on finalisation.
                int submitsTaxInfo = document.getInt("SubmitsTaxInfo");

                // Loads two sign modifiers for the document type and reduces each to -1, 0 or 1:
                // for example, a first value of -3 gives -1, and a second value of 0 stays 0. The
                // second one, as a BigDecimal, later multiplies each line's TotalValue.
                if (unusedItemsAreManaged) {
                    Pair<Integer, Integer> entries = loadQuantityModifiers(companyId, docTypeId);
                    if (entries == null)
                        throw new Exception(this.getString("Σφάλμα κατά τη φόρτωση τροποποιητών χρήσης για %s", docTypeId));
                    // Dividing by the absolute value keeps only the sign, and the zero checks
                    // avoid dividing by zero.
                    if (entries.first != 0)
                        initial_balance = entries.first / abs(entries.first);
                    if (entries.second != 0)
                        balance_total = entries.second / abs(entries.second);
                    unusedItemValue = BigDecimal.valueOf(balance_total);
                }


                // The link type of this company and document type sets the invoice statuses: a
                // link type of 1 gives InvoiceDelStatus 0, any other value gives -1, and
                // InvoiceRegStatus takes the link type itself.
                int linkedDocsNeeded = MyDataModule.INSTANCE.getDocumentLinkType(mDocumentScreen, companyId, docTypeId);
                mContextRow.put("InvoiceDelStatus", linkedDocsNeeded == 1 ? 0 : -1);
                mContextRow.put("InvoiceRegStatus", linkedDocsNeeded);

                // Setup numbering
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(System.currentTimeMillis());

                mOrderNumberingHandler.getNumberingInfo(
                        docTypeId,
                        companyId,
                        companySiteId,
                        docNumberingId
                );

                // A null Status defaults to normal; setOrderNumbering also resets it to normal
                // when a numbering is chosen.
                int status = mContextRow.isNull("Status") ? Document.STATUS_NORMAL : mContextRow.getInt("Status");

                // Values come from two places: the gathered header row, under "o." keys, for
                // fields the user edits, and mContextRow for totals, status and ids that the code
                // computes.
                documentSQL.set("DocumentId", mDocumentID);
                documentSQL.set("TradeEntryId", tradeEntryId);

                documentSQL.set("CompanyId", companyId);
                documentSQL.set("CompanySiteId", companySiteId);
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

                documentSQL.set("PaymentTermId", paymentTermId);
                documentSQL.set("ShippingMethodId", document.getString("o.ShippingMethodId"));
                documentSQL.set("WarehouseId", warehouseId);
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

                // Totals are taken from mContextRow as last filled by calculateHeaderData or
                // setHeaderData, so they reflect the most recent recalculation.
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

                // Every save stores IsPrinted 0; markPrinted sets it to 1 directly in the database
                // afterwards.
                documentSQL.set("IsPrinted", 0);
                documentSQL.set("InvoiceDelStatus", mContextRow.get("InvoiceDelStatus"));
                documentSQL.set("InvoiceRegStatus", mContextRow.get("InvoiceRegStatus"));

                // Numbering fields are stored only when finalising or when a numbering was already
                // saved. Drafts keep them null, so an unfinalised document holds no number.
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
                // User-defined fields prefer the widget value under the "o." key and fall back to
                // the plain key, which setIsFastDocument clears to null for fast documents.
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


                documentSQL.set("InUse", inUseValue == 1 ? "1" : "0");
                documentSQL.set("EntryStatus", mContextRow.getInt("EntryStatus"));
                // Finalising marks the record OFFLINE_FINAL, otherwise NEW; the same status is
                // handed to the base class so the screen reflects it.
                RecordStatus recordStatus;
                if (finalize) {
                    recordStatus = RecordStatus.OFFLINE_FINAL;
                } else {
                    recordStatus = RecordStatus.NEW;
                }
                documentSQL.set("RecordStatus", recordStatus.getValue());
                setRecordStatus(recordStatus);

                // Location and tax submission markers are written only on finalisation; drafts
                // leave them null.
                if (finalize) {
                    documentSQL.set("Latitude", mContextRow.get("Latitude"));
                    documentSQL.set("Longitude", mContextRow.get("Longitude"));

                    // SubmitsTaxInfo 1 sets MDConError to 1, and 2 stores a fixed transmission
                    // failure text with EpSendStatus 5; any other value leaves all three fields
                    // null.
                    if (submitsTaxInfo == 1)
                        documentSQL.set("MDConError", 1);
                    else if (submitsTaxInfo == 2) {
                        documentSQL.set("EpAuthCode", "Απώλεια Διασύνδεσης Οντότητας - Παρόχου - Transmission Failure_1");
                        documentSQL.set("EpSendStatus", 5);
                    }
                }

                documentSQL.set("CPApplied", mContextRow.getInt("CPApplied"));

                // The header statement is queued first, so the customer balance query, which reads
                // this document's TotalValue from Documents, sees the new values in the same
                // transaction.
                sqlCommands.add(documentSQL);

                // Create the customer balance entry, if necessary.
                if (unusedItemsAreManaged && finalize) {
                    // Appends one customer usage balance row. AC is the highest existing AC plus
                    // 1. The previous figures come from the customer's latest row for another
                    // document, the one with the highest AC. Debit, credit and balance move by
                    // this document's TotalValue times the sign of one of two trader variables,
                    // corrected by the header value of the financial document behind a cancelled
                    // document. Figures are formatted with printf('%f').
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

                // Lines, discounts and taxes are deleted and then inserted again from the store,
                // so lines removed since the last save disappear from the database.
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
                    // When usage is managed, the item usage rows of this document are always
                    // cleared, even on drafts; they are rebuilt only on finalisation.
                    SqlCommand deleteOldItemEntriesSQL = new SqlCommand("DELETE FROM UseItemBalance WHERE DocumentId = @DocumentId");
                    deleteOldItemEntriesSQL.set("DocumentId", mDocumentID);
                    sqlCommands.add(deleteOldItemEntriesSQL);
                }

                // Header discounts are saved with a null DocumentLineId and get a new random
                // DocDiscountId on every save.
                SqlCommand docDiscountSQL;
                for (LineDiscountDetails d : store.getHeaderDiscountData().getDiscountDetails().values()) {
                    docDiscountSQL = new SqlCommand();
                    docDiscountSQL.setQuery("INSERT OR REPLACE INTO DocumentDiscounts ( DocDiscountId,DocumentId,DocumentLineId,DiscountTypeId,ExecutionOrder,DiscountKind,DiscountSource,DiscountPercent,DiscountValue,DiscountVATValue) values (@DocDiscountId, @DocumentId, @DocumentLineId , @DiscountTypeId,@ExecutionOrder, @DiscountKind, @DiscountSource, @DiscountPercent,@DiscountValue, @DiscountVATValue)");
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

                // Counts lines from 1 in store order; this number becomes the Position of any line
                // whose stored Position is 0.
                int lineNo = 0;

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
                    linePaymentTermId = linePaymentTermId != null ? linePaymentTermId : paymentTermId;

                    // A line without an id gets a random UUID written into its source row, so
                    // later saves reuse the same DocumentLineId, and the line's discounts and
                    // usage row below share it.
                    String itemLineId = itemData.getString("DocumentLineId");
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
                    // For example, lines with stored Positions 0, 0 and 7 are saved with 1, 2 and
                    // 7.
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


                    // A provider over a copy of the line supplies the decimals of each measurement
                    // unit, so that each quantity is rounded to its own unit's precision.
                    SFAMUValuesProvider provider = new SFAMUValuesProvider();
                    provider.setData(itemData.copy());


                    // A unit quantity is written only when that unit is set on the line.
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

                    // AlterQty is written when it is nonzero or when an alternative unit exists,
                    // rounded to that unit's decimals.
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

                    // The line is queued before its usage row and its discounts, which refer to
                    // its DocumentLineId.
                    sqlCommands.add(docLineSQL);

                    // Create the balance entry, if necessary.
                    if (unusedItemsAreManaged && finalize) {
                        // Quantity is the first unit quantity at three decimals times the first
                        // sign, and value is the line TotalValue at two decimals times the second
                        // sign. For example, sign -1 with quantity 5 gives -5, while sign 0 gives
                        // no quantity.
                        double add_qty = initial_balance * itemData.getBigDecimal("QuantityUnit1", 3).doubleValue();
                        double add_value = itemData.getBigDecimal("TotalValue", 2)
                                .multiply(unusedItemValue).doubleValue();
                        // A row is written only when quantity or value is nonzero, so a document
                        // type whose two signs are both 0 adds no usage rows.
                        if (add_qty != 0 || add_value != 0) {

                            SqlCommand balanceSQL = new SqlCommand("INSERT OR REPLACE INTO UseItemBalance " +
                                    "(DocumentId,WarehouseId,ItemCompanyId,DocumentLineId,Quantity,Value," +
                                    "ReturnQuantity,ReturnValue,InitialLoad,CreateDate) VALUES " +
                                    "(@DocumentId,@WarehouseId,@ItemCompanyId,@DocumentLineId,@Quantity,@Value," +
                                    "@ReturnQuantity,@ReturnValue,@InitialLoad,@CreateDate)");
                            balanceSQL.set("DocumentId", mDocumentID);
                            balanceSQL.set("WarehouseId", warehouseId);
                            balanceSQL.set("ItemCompanyId", itemData.getString("CompanyItemId"));
                            balanceSQL.set("DocumentLineId", itemLineId);
                            // Return kinds put the figures into the return columns and zeros into
                            // Quantity and Value; all other kinds do the reverse.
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
                            // CreateDate is stored as milliseconds since the epoch.
                            balanceSQL.set("CreateDate", System.currentTimeMillis());
                            sqlCommands.add(balanceSQL);
                        }
                    }


                    SqlCommand docLnDiscountSQL;
                    // Each line discount becomes its own row tied to the line, with a new random
                    // DocDiscountId on each save.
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
                // Taxes are copied from the store as loaded or calculated, keeping their own ids
                // and line links.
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


                // All statements, the change marker and any extra statements run in one
                // transaction; an exception before setTransactionSuccessful makes endTransaction
                // roll back everything.
                try (MainDBHelper dbHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
                     SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                    db.beginTransaction();
                    try {
                        for (SqlCommand c : sqlCommands) {
                            db.execSQL(c.getQuery(), c.getParamsArray());
                        }
                        // Marks the document row as changed inside the same transaction, so the
                        // marker and the data commit together.
                        RecordStatusHandler.markAsChanged("Documents", new RowColumnBrowser(mContextRow), db);
                        if (extraTransactionSqls != null)
                            for (SqlCommand c : extraTransactionSqls) db.execSQL(c.getQuery(), c.getParamsArray());
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                return RESULT_SUCCESS;
            } catch (Exception e) {
                ex = e;
            }
            // Errors from building or executing the statements are reported here and turned into
            // RESULT_ERROR_HANDLED.
            mVm.reportError(ex);
            return RESULT_ERROR_HANDLED;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * After the first save, puts the document id into the "id" widget and tells every widget bound
     * to "id" about it, so dependent widgets can follow the saved document. Later saves, or a view
     * without an id widget, change nothing.
     */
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

    /**
     * Reads two signs for the document type and company from the item transaction type variables
     * of lines with LineType 1 and ItemNature 1: the first is negated, the second is taken as it
     * is. Missing values become 0, and any exception returns null, which saveToDatabase turns into
     * an error.
     */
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

        try (MainDBHelper dbHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {

            // Placeholders are replaced in the text, with quotes doubled, and each one sits inside
            // quotes in the query. A null id throws here and so also leads to null.
            query = query.replace("@CompanyId", companyId.replace("'", "''"));
            query = query.replace("@DocTypeId", docTypeId.replace("'", "''"));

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

            Integer bonus = SQLiteDatabaseExtKt.scalar(db, query, Integer.class);
            result = Pair.create(returns == null ? 0 : returns, bonus == null ? 0 : bonus);
        } catch (Exception e) {
            return null;
        }

        return result;

    }

    /**
     * Recalculates after a store change; non-editable documents are left alone. A background
     * thread locks the store and runs base handling, clears computed discounts, recalculates each
     * line and then the header, and sums the totals. Totals, footer and, after a deletion, an undo
     * bar are posted to the UI thread. The lock is released, loading cleared and the list
     * refreshed whatever happens.
     */
    @Override
    public void onDataChanged(ChangeType changeType, StoreItemData data) {
        if(!canEditDocument())
            return;
        // Loading is switched on here and switched off in the finally block of the background
        // work.
        mVm.setLoading(true);
        OrderStore store = getOrderStore();
        if(store == null)
            return;
        AsyncThread.Start(context -> {
            try {
                store.lock();

                // The base class handles the change first, while the store is already locked.
                super.onDataChanged(changeType, data);

                mCalculator.setStore(store);
                // Any change to an uncalculated document drops CalcId, so the document no longer
                // refers to an old server calculation.
                if (!documentIsCalculated()) {
                    mContextRow.put("CalcId", null);
                }
                updateDetailEditable();
                // Every header discount type except HEADER_DISCOUNT is cleared, and discounts
                // spread onto lines are removed, before the calculator rebuilds them, so they are
                // not counted twice.
                store.clearHeaderDiscountsFromHeaderExcluding(DiscountType.HEADER_DISCOUNT.toInt());
                store.clearHeaderDiscountsFromLines();

                for (OrderStoreItem storeItem : store.getOrderStoredItems()) {
                    mCalculator.performLineCalculations(storeItem);
                }

                // Header calculations follow the loop, so they see the current value of every
                // line.
                mCalculator.performHeaderCalculations();

                calculateHeaderData();

                // View updates are posted, because views may only be touched on the main thread.
                context.runOnUi(() -> {
                    refreshDocumentTotals();

                    refreshFooter();

                    if (changeType == ChangeType.DELETE) {
                        showUndoDelete(data);
                    }
                });
            } finally {
                // Unlocking in finally keeps the store from staying locked when a calculation
                // throws.
                store.unlock();
                mVm.setLoading(false);
                context.runOnUi(() -> getAdapter().refresh());
            }

        });
    }

    /**
     * Shows an undo bar for a deleted line. Undo puts the data back into the store and the list.
     * Any other dismissal makes the deletion final: the line's rows are removed from
     * DocumentLines, DocumentTaxes and DocumentDiscounts, and in fast documents the other lines of
     * the same collection instance lose their collection markers.
     */
    private void showUndoDelete(final StoreItemData data) {

        // The linegid value is used as the DocumentLineId in the database deletes.
        final String docLineId = data.mData.getString("linegid");
        String[] tables = {"DocumentLines", "DocumentTaxes", "DocumentDiscounts"};

        Snackbar snackbar;
        String message = getString("Το είδος '%s' διεγράφη", data.get("Code").toString());
        snackbar = Snackbar.make(mTreeListFragment.getView(), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString("Αναίρεση"), v -> {
            getStore().addItem(data);
            getAdapter().addItem(data.getWritableDataCopy());
        });
        // The configured duration is in seconds and is converted to milliseconds for the snackbar.
        snackbar.setDuration(mVm.getSnackBarDuration() * 1000);
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // A dismissal caused by the undo action keeps the line, so nothing is deleted.
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                    return;
                }

                // Collection markers are cleared only in fast documents, and before the line's
                // rows are deleted.
                if (isFastDocument()) {
                    delCustomerItemColData(data);
                }

                deleteDocLineRecords(docLineId, tables);
            }

            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
            }
        });
        snackbar.show();
    }

    /**
     * Deletes the header row and the relation rows whose ToTradeEntryId equals the document id,
     * with quotes in the id doubled; lines, discounts and taxes are not touched here.
     */
    @Override
    public void deleteDocument() {
        //delete orders with ID
        mVm.execQuery("DELETE FROM Documents WHERE DocumentId = \'" + String.valueOf(mDocumentID).replace("'", "''") + "\'");

        mVm.execQuery("DELETE FROM EntriesRelations WHERE ToTradeEntryId = \'" + String.valueOf(mDocumentID).replace("'", "''") + "\'");
    }

    /**
     * Builds one delete per table with the line id, quotes doubled, and runs them on a readable
     * handle. Any failure is swallowed, so the undo bar never reports an error.
     */
    private void deleteDocLineRecords(String docLineId, String[] tableNames) {

        ArrayList<String> queries = new ArrayList<>();

        for (String tableName : tableNames) {
            String query = "DELETE FROM " + tableName + " WHERE DocumentLineId ='" + String.valueOf(docLineId).replace("'", "''") + "'";
            queries.add(query);
        }
        try (MainDBHelper dbHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            for (String query : queries) {
                db.execSQL(query);
            }
        } catch (Exception e) {
            // failures while deleting the line records are ignored
        }
    }

    /**
     * Clears collection id and number on each remaining line that shares both with the deleted
     * line. For example, deleting a line of collection C instance 2 ungroups the other lines of C
     * instance 2 but not those of instance 1.
     */
    private void delCustomerItemColData(StoreItemData data) {
        try {
            OrderStore store = getOrderStore();
            if(store == null)
                return;
            Iterable<StoreItem> items = getOrderStore().getStoredItems(true);
            for (StoreItem item : items) {
                String itemCollId = item.getData().getString("CustomerItemCollId");
                String itemCollNum = item.getData().getString("CustomerItemCollNum");

                String deletedCollId = data.mData.getString("CustomerItemCollId");
                String deletedCollNum = data.mData.getString("CustomerItemCollNum");

                if (itemCollId != null && itemCollId.equals(deletedCollId) && itemCollNum.equals(deletedCollNum)) {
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
        // Sums the store lines into the header totals in mContextRow. Gift lines (LineType 2)
        // count towards quantity, net values, discounts and Gifts, but not towards gross,
        // after-discount, VAT analysis or payable values. Payable is stored as both Payable and
        // TotalValue. The money totals are updated only for editable documents, while counts,
        // gifts, analyses and document type settings are always refreshed.
        OrderStore store = getOrderStore();
        if (store == null)
            return;
        Iterable<OrderStoreItem> items = store.getOrderStoredItems(true);
        if (items == null)
            return;
        String customerId = gatherData().getString("o.CustomerId");
        int valueDecs = findValueDecsByCustomer(customerId);
        // Quantity decimals start at 2 and only grow as lines with more unit decimals appear. For
        // example, unit decimals 0, 3 and 1 give 2, 3 and 3, so each line is rounded with the
        // largest value seen so far.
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
            boolean isGift = (data.getInt("LineType") == 2);
            decimals = Math.max(decimals, NumberExtKt.intFromObject(data.get("muDecimals1")));
            BigDecimal quantity = NumberExtKt.bigDecimalFromObject(data.get("QuantityUnit1"), decimals);
            TotalQuantity = TotalQuantity.add(quantity);
            TotalNetValue = TotalNetValue.add(NumberExtKt.bigDecimalFromObject(data.get("NetValue"), valueDecs));
            TotalNetVATValue = TotalNetVATValue.add(NumberExtKt.bigDecimalFromObject(data.get("NetVATValue"), valueDecs));
            BigDecimal unitQuantity;
            String key = "";
            // Quantities of units 1 to 3 are summed separately into QntAnalysis at two decimals.
            for (int i = 1; i < 4; i++) {
                key = "QuantityUnit" + i;
                unitQuantity = NumberExtKt.bigDecimalFromObject(data.get(key), 2);
                if (QntAnalysis.containsKey(key)) {
                    QntAnalysis.put(key, QntAnalysis.get(key).add(unitQuantity));
                } else {
                    QntAnalysis.put(key, unitQuantity);
                }
            }

            if (!isGift)
                TotalGrossValue = TotalGrossValue.add(NumberExtKt.bigDecimalFromObject(data.get("TotalGrossValue"), valueDecs));

            TotalDiscountValue = TotalDiscountValue.add(NumberExtKt.bigDecimalFromObject(data.get("TotalDiscountValue"), valueDecs));

            // Gift lines add their quantity to Gifts; both kinds of line add their item id for the
            // distinct count.
            if (data.getInt("LineType") == 2) {
                Gifts = Gifts.add(quantity);
                DifferentOrderItems.add(data.getString("ItemId"));
            } else {
                TotAftDiscNetValue = TotAftDiscNetValue.add(NumberExtKt.bigDecimalFromObject(data.get("AfterDiscNetValue"), valueDecs));
                BigDecimal VATAfterDisc = NumberExtKt.bigDecimalFromObject(data.get("AfterDiscVATValue"), valueDecs);
                TotAftDiscVATValue = TotAftDiscVATValue.add(VATAfterDisc);
                // VAT after discount is grouped by the VAT percent text: for example, two lines at
                // "24" with 10 and 5 give {"24": 15}.
                String vatPercent = data.getString("VATPercent");
                if (VATAnalysis.containsKey(vatPercent)) {
                    VATAnalysis.put(vatPercent, VATAnalysis.get(vatPercent).add(VATAfterDisc));
                } else {
                    VATAnalysis.put(data.getString("VATPercent"), VATAfterDisc);
                }
                Payable = Payable.add(NumberExtKt.bigDecimalFromObject(data.get("TotalValue"), valueDecs));
                DifferentOrderItems.add(data.getString("ItemId"));
                // This TotalValue is the sum of the header discount amounts spread onto lines; it
                // feeds calculateHeaderDiscount, not the stored TotalValue.
                TotalValue = TotalValue.add(calculateHeaderDiscountLineValue(item));
            }
        }
        // Receives the spread header discount sum and the after-discount net total, from which it
        // derives the header discount fields.
        calculateHeaderDiscount(TotalValue, TotAftDiscNetValue);
        if (canEditDocument()) {
            mContextRow.put("TotalQuantity", TotalQuantity);
            mContextRow.put("TotalNetValue", TotalNetValue);
            mContextRow.put("TotalNetVATValue", TotalNetVATValue);
            mContextRow.put("TotalGrossValue", TotalGrossValue);
            mContextRow.put("TotAftDiscNetValue", TotAftDiscNetValue);
            mContextRow.put("TotAftDiscVATValue", TotAftDiscVATValue);
            mContextRow.put("Payable", Payable);
            mContextRow.put("TotalValue", Payable);
            mContextRow.put("TotalDiscountValue", TotalDiscountValue);
        }
        // Distinct items, stored as a BigDecimal with two decimals: for example, lines for A, A
        // and B give 2.00.
        mContextRow.put("DifferentOrderItems", NumberExtKt.bigDecimalFromObject(getDistinctItemsInOrder(DifferentOrderItems), 2));
        mContextRow.put("Gifts", Gifts);
        mContextRow.put("VATAnalysis", VATAnalysis);
        mContextRow.put("QntAnalysis", QntAnalysis);
        // A missing document type gives 1 for each of these three settings.
        mContextRow.put("CheckItemMaxDisc", getCheckItemMaxDisc(gatherData().getString("o.DocumentTypeId")));
        mContextRow.put("CheckMinValue", getCheckDocMinValue(gatherData().getString("o.DocumentTypeId")));
        mContextRow.put("MinEntryValue", getMinEntryValue(gatherData().getString("o.DocumentTypeId")));
    }

    /**
     * Reads how a document type checks item maximum discounts; callCommercialPolicy treats 2 as
     * warn and 3 as block.
     */
    private int getCheckItemMaxDisc(String docTypeId) {
        if(docTypeId == null)
            return 1;
        String sql = "SELECT CheckItemMaxDisc FROM DocTypes WHERE DocTypeId = '" + docTypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sql).getInt();
    }

    /**
     * Reads how a document type checks the minimum order value, with the same 2 warn and 3 block
     * meaning in callCommercialPolicy.
     */
    private int getCheckDocMinValue(String docTypeId) {
        if(docTypeId == null)
            return 1;
        String sql = "SELECT CheckMinValue FROM DocTypes WHERE DocTypeId = '" + docTypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sql).getInt();
    }
    /**
     * Reads the minimum entry value of a document type; a null type gives 1.
     */
    private int getMinEntryValue(String docTypeId) {
        if(docTypeId == null)
            return 1;
        String sql = "SELECT MinEntryValue FROM DocTypes WHERE DocTypeId = '" + docTypeId.replace("'", "''") + "'";
        return new SingleLineQueryResult().executeQuery(sql).getInt();
    }

    /**
     * Copies totals and tax fields from a server or restored dataset header into mContextRow, then
     * recounts distinct items and gift quantity from its lines. Money totals are read at two
     * decimals, extra charge and tax totals as doubles. A blank OilRegCode does not overwrite the
     * current one.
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
            // Each line uses its own unit decimals here, unlike the running maximum in
            // calculateHeaderData.
            int decimals = r.getInt("muDecimals1");
            BigDecimal quantity = NumberExtKt.bigDecimalFromObject(r.get("QuantityUnit1"), decimals);
            if (r.getInt("LineType") == 2) {
                Gifts = Gifts.add(quantity);
                DifferentOrderItems.add(r.getString("ItemId"));
            } else {
                DifferentOrderItems.add(r.getString("ItemId"));
            }
        }
        mContextRow.put("DifferentOrderItems", NumberExtKt.bigDecimalFromObject(getDistinctItemsInOrder(DifferentOrderItems), 2));
        mContextRow.put("Gifts", Gifts);
    }


    /**
     * Replaces the store's taxes with those of the dataset.
     */
    private void setTaxesData(OrderDataSet data) {
        getOrderStore().clearTaxes();
        for (CursorRow r : data.getTaxes()) {
            getOrderStore().addTax(r);
        }
    }

    /**
     * The footer listener handles the order-specific list commands of the inner class below.
     */
    @Override
    protected CommandListener createFooterCommandsListener(){
        return  new OrderFooterCommandListener(mDocumentScreen, getStore());
    }

    /**
     * Copies the totals from mContextRow into the totals view, and does nothing when that view
     * does not exist. Payable is shown as the total, with TotalValue as fallback, and missing
     * charge and tax totals show 0.
     */
    private void refreshDocumentTotals(){
        if (mDocumentTotalsView == null){
            return;
        }
        OrderStore store = getOrderStore();
        CursorRow detailRow = gatherData();

        // Value decimals are looked up for the gathered row's CustomerId key, in the same way as
        // elsewhere.
        final int valueDecs = findValueDecsByCustomer(detailRow.getString("CustomerId"));
        mDocumentTotalsView.setValueDecs(valueDecs);
        mDocumentTotalsView.setQuantityText(mContextRow.getString("TotalQuantity"));
        mDocumentTotalsView.setNetTotalText(mContextRow.getString("TotAftDiscNetValue"));
        mDocumentTotalsView.setDiscountTotalText(mContextRow.getString("TotalDiscountValue"));
        mDocumentTotalsView.setGrossTotalText(mContextRow.getString("TotalGrossValue"));
        String total = mContextRow.getString("Payable") != null ? mContextRow.getString("Payable") : mContextRow.getString("TotalValue");
        mDocumentTotalsView.setTotalText(total);
        mDocumentTotalsView.setVatTotalText(mContextRow.getString("TotAftDiscVATValue"));
        // Shows the distinct item count next to the number of stored lines.
        mDocumentTotalsView.setTotalDifferentItemsText(String.valueOf(mContextRow.getInt("DifferentOrderItems")), store != null ? store.getOrderStoredItems(true).size() : 0);
        mDocumentTotalsView.setGiftsText(String.valueOf(mContextRow.getString("Gifts")));
        mDocumentTotalsView.setExtraChargesText(mContextRow.getString("TotalExtraChargesValue", "0"));
        mDocumentTotalsView.setExtraChargesVATText(mContextRow.getString("TotalExtraChargesVATValue", "0"));
        mDocumentTotalsView.setTaxesText(mContextRow.getString("TotalTaxValue", "0"));
        mDocumentTotalsView.setTaxesVATText(mContextRow.getString("TotalTaxVATValue", "0"));

        // calculateHeaderData stores the analyses as HashMaps; a value of another type makes the
        // cast fail, and an empty map is shown instead.
        try {
            Object vatAnalysis = mContextRow.get("VATAnalysis");
            mDocumentTotalsView.setVatValues((HashMap)vatAnalysis);
        } catch (Exception ignored) {
            mDocumentTotalsView.setVatValues(new HashMap<>());
        }

        try {
            Object qntAnalysis = mContextRow.get("QntAnalysis");
            mDocumentTotalsView.setQuantityValues((HashMap)qntAnalysis);
        } catch (Exception ignored) {
            mDocumentTotalsView.setQuantityValues(new HashMap<>());
        }

        // Labels show for fast documents; isFastDocument may query the database on first use.
        mDocumentTotalsView.showLabels(isFastDocument());
    }

    /**
     * Enables or disables the payment widget for a customer. It is locked when the user setting
     * forbids changing the payment term and the customer has one. When no row is found it stays
     * editable, and a null customer changes nothing.
     */
    private void lockPaymentTerm(String customerId) {
        if (customerId == null)
            return;

        boolean lock = false;

        try(MainDBHelper mainDBHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
            SQLiteDatabase db = mainDBHelper.getReadableDatabase()){
            // The user settings and the customer's term are joined without a condition, and only
            // the first row is read.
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

                if(!allowUserChangePaymentTerm && hasCustomerPaymentTerm){
                    lock = true;
                }
            }
        }

        for(DetailItemWidget widget : mDetailsFragment.getDetailView().getWidgets()){
            if (widget.getName().equalsIgnoreCase("payment")){
                widget.setCurrentEditableState(!lock);
            }
        }
    }

    /**
     * Reacts to a header widget change. Widgets are looked up on the calling thread. A background
     * thread then locks the store, reads the header, applies document type settings, re-primes the
     * calculator and updates numbering. Editable documents also get their lines and totals
     * recalculated, and customer, contract and site changes fill dependent widgets. Widget changes
     * are posted to the UI thread, errors are reported there, and the thread finally clears
     * loading and unlocks the store.
     */
    @Override
    public void onValueChanged(DetailItemWidget widget, String oldVal, String newVal) {
        mVm.setLoading(true);
        ComboItemWidget customerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("customer"));
        ComboItemWidget orderCustomerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderCustomer"));
        ComboItemWidget orderSiteWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderSite"));
        ComboItemWidget sendCustomerWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("sendCustomer"));
        ComboItemWidget sendSiteWidget = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("sendSite"));
        TextItemWidget orderedByTraderIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderedByTraderID"));
        TextItemWidget orderedByTraderSiteIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("orderedByTraderSiteID"));
        TextItemWidget shipToTraderIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("shipToTraderID"));
        TextItemWidget deliveryAddressIDWidget = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("deliveryAddressId"));
        ComboItemWidget shippingMethodCombo = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("shippingMethod"));
        ComboItemWidget transPurposeCombo = ((ComboItemWidget)mDetailsFragment.getDetailView().getWidgetByName("transpurpose"));
        TextItemWidget justificationText = ((TextItemWidget)mDetailsFragment.getDetailView().getWidgetByName("justification"));

        AsyncThread.Start((context)->{
            OrderStore store = getOrderStore();
            try {
                if (store != null){
                    store.lock();
                }
                // Header values are read once here and shared by every branch below, so all
                // branches see the same snapshot.
                CursorRow data = this.gatherData();

                String companyId = data.getString("o.CompanyId");
                String companySiteId = data.getString("o.CompanySiteId");
                String customerId = data.getString("o.CustomerId");
                String customerSiteId = data.getString("o.CustomerSiteId");
                String documentTypeId = data.getString("o.DocumentTypeId");
                String documentNumberingId = data.getString("o.DocumentNumberingId");
                String paymentTermId = data.getString("o.PaymentTermId");
                String contractId = data.getString("o.ContractId");

                mOrderNumberingHandler.setCompanySiteId(companySiteId);
                mOrderNumberingHandler.setCompanyId(companyId);

                // The widget name is lowercased, so the later equals tests compare against
                // lowercase names such as "customer" and "doctype".
                String widgetName = widget.getDefinition().name.toLowerCase();
                // lockPaymentTerm is posted to the UI thread because it sets widget state.
                if(widgetName.equalsIgnoreCase("customer")){
                    context.runOnUi(() -> lockPaymentTerm(customerId));
                }
                // A change of document type or numbering reloads the type's description, fast
                // entry settings, transport purpose and justification rule. A type with no row
                // keeps its raw id as title and turns fast document off.
                if ("doctype".equalsIgnoreCase(widgetName) || "numberingId".equalsIgnoreCase(widgetName)) {
                    String description = documentTypeId;
                    boolean fastDocument = false;
                    String fastDocTypeId = null;
                    String fastDocNumberingId = null;
                    int fastEntryDefStatus = 0;
                    boolean forceRequiredJustification = false;
                    String transportPurposeId = null;
                    try (MainDBHelper mainDBHelper = new MainDBHelper(mVm.getApplication().getApplicationContext());
                         SQLiteDatabase db = mainDBHelper.getReadableDatabase();) {

                        // Joins the type to the entry settings of the same company and to its
                        // transport purpose; FastEntryDefStatus defaults to 0 when missing.
                        String cursorSQL = "SELECT dt.DocTypeId dtId, (dt.Code || ' - ' || dt.Description) descr, cet.FastEntry fastDoc, cet.FastDocTypeId, cet.FastDocNumberingId, tp.TransportPurposeId, cet.RequiredJustification, ifNull(cet.FastEntryDefStatus,0) as FastEntryDefstatus " +
                                "   FROM DocTypes dt " +
                                "   LEFT JOIN CommEntryTypes cet ON cet.id = dt.DocTypeId AND cet.CompanyId = dt.CompanyId" +
                                "  LEFT JOIN TransportPurpose tp ON tp.TransportPurposeId = dt.TransportPurposeId " +
                                "  WHERE dtId = ?";


                        try (Cursor cursor = db.rawQuery(cursorSQL, new String[]{String.valueOf(documentTypeId)})) {
                            if ((cursor != null) && (cursor.getCount() > 0)) {
                                // We expect 1 result
                                cursor.moveToFirst();

                                // Fast entry values are taken only for fast documents; otherwise
                                // the fast type and numbering ids stay null and the entry status
                                // stays 0.
                                fastDocument = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("fastDoc")));
                                description = cursor.getString(cursor.getColumnIndexOrThrow("descr"));
                                final int fastDocTypeIdIndex = cursor.getColumnIndexOrThrow("FastDocTypeId");
                                final int fastDocNumberingIdIndex = cursor.getColumnIndexOrThrow("FastDocNumberingId");
                                final int fastEntryDefStatusIndex = cursor.getColumnIndexOrThrow("FastEntryDefstatus");
                                fastDocTypeId = fastDocument && !cursor.isNull(fastDocTypeIdIndex) ? cursor.getString(fastDocTypeIdIndex) : null;
                                fastDocNumberingId = fastDocument && !cursor.isNull(fastDocNumberingIdIndex) ? cursor.getString(fastDocNumberingIdIndex) : null;
                                fastEntryDefStatus = fastDocument ? cursor.getInt(fastEntryDefStatusIndex) : 0;
                                transportPurposeId = cursor.getString(cursor.getColumnIndexOrThrow("TransportPurposeId"));
                                forceRequiredJustification = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("RequiredJustification")));
                            }

                        }
                    }

                    // Final copies let the UI lambda use values computed on this thread.
                    final String title = description;
                    final String transportPurpose = transportPurposeId;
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
                    // Runs on the background thread. It resets the fast document state and, for
                    // fast documents, clears the user-defined fields of the header and lines.
                    setIsFastDocument(fastDocument, fastDocTypeId, fastDocNumberingId, fastEntryDefStatus);

                }


                // The calculator is re-primed from the snapshot before any recalculation; the
                // decimals are not refreshed here.
                mCalculator
                    .setDocumentTypeId(documentTypeId)
                    .setPaymentTermId(paymentTermId).setContractId(contractId)
                    .setCompanyId(companyId).setCompanySiteId(companySiteId).setCustomerSiteId(customerSiteId).setCustomerId(customerId)
                    .setDocumentId(mDocumentID).setStore(store);

                mCalculator.clear();
                // Numbering is recalculated on the UI thread because it writes widget values.
                context.runOnUi(()->{
                    calculateOrderNumbering(documentTypeId, companyId, companySiteId, documentNumberingId);
                });
                // The calculation menu item is refreshed on the UI thread after the change.
                context.runOnUi(OrderManager.this::checkAllowOrderCalculation);
                // Recalculation and updates of dependent widgets happen only for editable
                // documents.
                if (canEditDocument()) {
                    if (store != null) {
                        // Same clear-then-recalculate sequence as onDataChanged, because the
                        // header values just given to the calculator feed every line calculation.
                        store.clearHeaderDiscountsFromHeaderExcluding(DiscountType.HEADER_DISCOUNT.toInt());
                        store.clearHeaderDiscountsFromLines();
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
                    // A customer change sets the payment term from the customer and copies the
                    // customer into the ship-to and ordered-by customer widgets, unless the user
                    // changed those widgets.
                    if ("customer".equals(widgetName)) {
                        checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(context, customerId);
                        if (sendCustomerWidget != null) {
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
                        // A contract change takes the payment term from the contract, falling back
                        // to the customer's term.
                        checkPaymentTermBecauseOfContractSelection(context, widget);
                    }
                    else if("site".equalsIgnoreCase(widgetName) && widget instanceof ComboItemWidget && customerWidget != null){
                        // A site change copies the site into the ship-to and ordered-by site
                        // widgets, but only where that widget's customer equals the main customer,
                        // ignoring case, and the user has not changed the site widget.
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
                                    sendSiteWidget.setValue(siteVal == null ? null : siteVal.toString());
                                }

                                if (setOrderSite) {
                                    orderSiteWidget.setValue(siteVal == null ? null : siteVal.toString());
                                }

                            }, 300L);
                        }

                        // Quotes are doubled so the ids can be embedded in the SQL literals
                        String safeCustomerId = String.valueOf(customerId).replace("'", "''");
                        String safeCustomerSiteId = String.valueOf(customerSiteId).replace("'", "''");

                        //Logic for shipping methods
                        String shippingMethodId = new SingleLineQueryResult().executeQuerySingleColumn("SELECT ShippingMethodId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");
                        // A site with a shipping method sets that method and forgets the cached
                        // tracking flag, so withoutTracking reads it again for the new method.
                        if(shippingMethodCombo != null && shippingMethodId != null){
                            context.runOnUi(()-> {
                                shippingMethodCombo.setValue(shippingMethodId);
                            });
                            withoutTrTrack = null;
                        }

                        //Logic for tr. tracking
                        String orderedByTraderIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderId FROM Customers WHERE CustomerId = '" + safeCustomerId + "'");
                        // The ordered-by trader and the ship-to trader both come from the
                        // customer's TraderId; the ordered-by trader site and the delivery address
                        // come from the site's TraderSiteId. A null result leaves its widget
                        // unchanged.
                        String orderedByTraderSiteIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderSiteId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");
                        String shipToTraderIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderId FROM Customers WHERE CustomerId = '" + safeCustomerId + "'");
                        String deliveryAddressIDToSetVal = new SingleLineQueryResult().executeQuerySingleColumn("SELECT TraderSiteId FROM CustomerSites WHERE CustomerSiteId = '" + safeCustomerSiteId + "'");

                        context.runOnUi(()->{
                            if(orderedByTraderIDWidget != null && orderedByTraderIDToSetVal != null)
                                orderedByTraderIDWidget.setValue(orderedByTraderIDToSetVal);
                            if(orderedByTraderSiteIDWidget != null && orderedByTraderSiteIDToSetVal != null)
                                orderedByTraderSiteIDWidget.setValue(orderedByTraderSiteIDToSetVal);
                            if(shipToTraderIDWidget != null && shipToTraderIDToSetVal != null)
                                shipToTraderIDWidget.setValue(shipToTraderIDToSetVal);
                            if(deliveryAddressIDWidget != null && deliveryAddressIDToSetVal != null)
                                deliveryAddressIDWidget.setValue(deliveryAddressIDToSetVal);
                        });
                    }
                    // Customer, site, document type or warehouse changes refresh the stored items
                    // through the updater, which exists only when the header is complete and the
                    // UPDATE_ITEMS action is present.
                    if(widgetName.equals("customer") || widgetName.equals("site") || widgetName.equals("doctype") || widgetName.equals("warehouse")){
                        StoreItemsUpdater updater = createStoreItemUpdater();
                        if (updater != null){
                            updater.updateItems();
                        }
                    }
                }
                // As in onDataChanged, a header change on an uncalculated document drops CalcId;
                // this also applies to documents that cannot be edited.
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
                // Loading is cleared before the store is unlocked.
                mVm.setLoading(false);
                if (store != null){
                    store.unlock();
                }

            }
        });
    }

    /**
     * When the contents of a bound combo reload, editable documents re-check the selected
     * contract.
     */
    @Override
    public void onComboContentsChangedBecauseOfBinding(String widgetName, DetailItemWidget widget) {
        if (canEditDocument()) {
            checkContractChange(widget);
        }
    }

    /**
     * Fills company and company site from the settings when the initial header data lacks them.
     */
    @Override
    public void editInitialDetailData(CursorRow data) {
        if (!data.contains("o.CompanyId")){
            data.put("o.CompanyId",settings.getCompanyId());
        }
        if (!data.contains("o.CompanySiteId")){
            data.put("o.CompanySiteId",settings.getCompanySiteId());
        }
    }

	/**
	 * Keeps the contract selection in place after the contract list reloads. When customer or site
	 * differ from the last check, the current contract is selected again if it is still listed,
	 * and the payment term follows it. When more than one entry is listed and the customer
	 * changed, a toast announces active contracts for records with RecordStatus 0 or less, and the
	 * same reselection runs. Customer and site are then remembered.
	 */
	private void checkContractChange(DetailItemWidget widget) {
		if (widget instanceof ComboItemWidget) {
			ComboItemWidget w = (ComboItemWidget) widget;
			if (w.getDefinition().name.equalsIgnoreCase("contract")) {
				Object oCustomer = getWidgetValue("customer");
				String customer = oCustomer != null ? oCustomer.toString() : "";
				Object oSite = getWidgetValue("site");
				String site = oSite != null ? oSite.toString() : "";
				Object oContract = getWidgetValue("contract");
				String contract = oContract != null ? oContract.toString() : "";
				// Missing values are compared as empty text, so the first call that has a customer
				// always counts as a change.
				if ((!customer.equals(lastContractCustomer)) || (!site.equals(lastContractCustomerSite))) {
					boolean foundContract = false;
					for (SpinnerDatum sd : w.mSpinner.mDataAdapter.mData) {
						if (sd.dataValue != null && sd.dataValue.equals(contract)) foundContract = true;
					}
					if (foundContract) {
						mDetailsFragment.getDetailView().setValue("contract", contract);
						checkPaymentTermBecauseOfContractSelection(null, widget);

					}
				}

				if (w.getDataCount() > 1) {
					if (!customer.equals(lastContractCustomer)) {
						if (mContextRow.getInt("RecordStatus") <= 0) {
							mVm.showToast("Βρέθηκαν ενεργές συμβάσεις");
						}
						boolean foundContract = false;
						for (SpinnerDatum sd : w.mSpinner.mDataAdapter.mData) {
							if (sd.dataValue != null && sd.dataValue.equals(contract)) foundContract = true;
						}
						if (foundContract) {
							mDetailsFragment.getDetailView().setValue("contract", contract);
							checkPaymentTermBecauseOfContractSelection(null, widget);
						}
					}
				}
				lastContractCustomer = customer;
				lastContractCustomerSite = site;
			}
		}
	}

	/**
	 * Sets the payment term from the selected contract of the current company, and falls back to
	 * the customer's term when no contract is selected or the contract has none. With a null ctx
	 * the widget is set directly, so the caller must be on the UI thread; otherwise the change is
	 * posted.
	 */
	private void checkPaymentTermBecauseOfContractSelection(AsyncContext ctx, DetailItemWidget widget) {
		if (widget.getValue() == null) {
			checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(ctx, gatherData().getString("o.CustomerId"));
			return;
		}

		// Both ids pass through sqlLiteral, which quotes them and escapes their quotes.
		String sql = "SELECT pt.PaymentTermId\n"
				+ "FROM Contracts contr\n"
				+ "INNER JOIN PaymentTerms pt ON pt.PaymentTermId=contr.PytmID AND contr.ContractId="
				+ sqlLiteral(widget.getValue().toString()) +
				" AND contr.CompanyId = " + sqlLiteral(mContextRow.getString("CompanyId"));
		String paymentTerm = new SingleLineQueryResult().executeQuerySingleColumn(sql);

		if (!TextUtils.isEmpty(paymentTerm)) {
			if (ctx == null) {
				mDetailsFragment.getDetailView().setValue("payment", paymentTerm);
			} else {
				ctx.runOnUi(() -> mDetailsFragment.getDetailView().setValue("payment", paymentTerm));
			}
		} else {
			checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(ctx, gatherData().getString("o.CustomerId"));
		}
	}

	/**
	 * Sets the payment widget to the customer's term, accepting a customer of the current company
	 * or of the system company, and clears the widget when no term is found. A null ctx means a
	 * direct update; otherwise the update is posted to the UI thread.
	 */
	private void checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(AsyncContext ctx, String customer) {
		String sql = "SELECT pt.PaymentTermId "
				+ " FROM Customers c "
				+ " LEFT JOIN Companies sys ON sys.IsSystem = 1"
				+ " INNER JOIN PaymentTerms pt ON pt.PaymentTermId=c.PaymentTermId AND c.CustomerId = "
				+ sqlLiteral(customer)
				+ " AND (c.CompanyId = "
				+ sqlLiteral(mContextRow.getString("CompanyId")) + " OR c.CompanyId = sys.CompanyId) ";
		String paymentTerm = new SingleLineQueryResult().executeQuerySingleColumn(sql);

		if (!StringExtKt.isNullOrBlank(paymentTerm) && ctx == null) {
			mDetailsFragment.getDetailView().setValue("payment", paymentTerm);
		} else if (!StringExtKt.isNullOrBlank(paymentTerm)) {
			ctx.runOnUi(() -> mDetailsFragment.getDetailView().setValue("payment", paymentTerm));
		} else if (ctx == null) {
			mDetailsFragment.getDetailView().clearValue("payment");
		} else {
			ctx.runOnUi(() -> mDetailsFragment.getDetailView().clearValue("payment"));
		}
	}

	/**
	 * Quotes a value and escapes it for SQL; null becomes the quoted text "null".
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Fills the numbering fields for a new numbering choice. It does nothing once a numbering is
	 * saved, when the document cannot be edited or when any id is missing, and a null info leaves
	 * the fields as they are.
	 */
	private void calculateOrderNumbering(String docTypeId, String companyId, String companySiteId, String numberingId) {
		if (hasSavedNumbering) {
			return;
		}
		if (!canEditDocument()) {
			return;
		}
		if (docTypeId == null || companyId == null || companySiteId == null || numberingId == null) {
			return;
		}
		NumberingInfo numberingInfo = mOrderNumberingHandler.getNumberingInfo(docTypeId, companyId, companySiteId, numberingId);
		if (numberingInfo != null) {
			setOrderNumbering(numberingInfo);
		}
	}

	/**
	 * Shows numbering, code and reference code in the widgets, and stores them in mContextRow
	 * together with the numbering id, the number and the tax submission mode, which saveToDatabase
	 * writes on finalisation. Status is reset to normal.
	 */
	private void setOrderNumbering(NumberingInfo numberingInfo) {
		// Posted from a header change, this can run after the screen closed and its details left.
		if (mDetailsFragment == null) {
			return;
		}
		mDetailsFragment.getDetailView().setValue("documentNumbering", numberingInfo.getNumbering());
		mDetailsFragment.getDetailView().setValue("documentCode", numberingInfo.getCode());
		mDetailsFragment.getDetailView().setValue("refDocumentCode", numberingInfo.getRefCode());
		// mContextRow holds the values that saveToDatabase writes; the widgets only display them.
		mContextRow.put("DocumentNumberingId", numberingInfo.getNumberingID());
		mContextRow.put("DocumentNumber", numberingInfo.getNumber());
		mContextRow.put("DocumentCode", numberingInfo.getCode());
		mContextRow.put("RefDocumentCode", numberingInfo.getRefCode());
		mContextRow.put("SubmitsTaxInfo", numberingInfo.getSubmitsTaxInfo());
		mContextRow.put("Status", Document.STATUS_NORMAL);
	}

	/**
	 * Starts the server calculation, or offers to undo it. An uncalculated document needs a store,
	 * must pass the save checks on the fuel path, and must have a customer that is not still NEW
	 * or SUBMITTED. A calculated document asks the user to revert instead.
	 */
	public void callCommercialPolicy() {
		// gatherData(false) is the header snapshot sent for calculation.
		final CursorRow headerData = gatherData(false);
		if (!documentIsCalculated()) {
			final OrderStore orderStore = getOrderStore();
			if (orderStore == null) {
				mVm.showWarning("Δεν βρέθηκαν τα δεδομένα αποθήκευσης, δοκιμάστε ξανά");
				return;
			}
			if (!checkDocumentValidForSave(true, true)) {
				return;
			}
			if (isCustomerNew()) {
				mVm.showWarning("Ο πελάτης του παραστατικού δεν έχει αποσταλεί στο back office. Μέχρι να αποσταλεί έχει απενεργοποιηθεί η δυνατότητα online υπολογισμού του παραστατικού");
				return;
			}
			// Loading and the calculation dialog open before the handler runs, and its callbacks
			// close them.
			mVm.setLoading(true);
			mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(true));
			commercialPolicyHandler.execute(headerData, orderStore, mDocumentID, isFastDocument(), new CommercialPolicyHandler.CommercialPolicyListener() {
				@Override public void onCommercialPolicyError(String error) {
					// CalcId 0 marks a failed calculation.
					setCalcId(0);
					mVm.reportError(error, false);
					mVm.setLoading(false);
					mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(false));
				}

				// On success the calculated data is merged first, then the checks run. A block
				// check stops at its first warning with a blocking dialog. Otherwise the warn
				// checks are collected into one dialog. With no warning the calculation dialog
				// closes and a success toast appears.
				@Override public void onCommercialPolicyReceived(OrderDataSet original, OrderDataSet calculated, int calcId) {
					setCalcId(calcId);
					commercialPolicyReceived(original, calculated);
					mVm.setLoading(false);
					// Check modes come from the original header: 2 warns, 3 blocks, and any other
					// value skips the check.
					final boolean warnMaxDisc = original.header.getInt("CheckItemMaxDisc") == 2;
					final boolean blockMaxDisc = original.header.getInt("CheckItemMaxDisc") == 3;
					final boolean warnMinValue = original.header.getInt("CheckMinValue") == 2;
					final boolean blockMinValue = original.header.getInt("CheckMinValue") == 3;
					if (blockMaxDisc) {
						String warning = ((OrderChecker) checker).checkMaxDiscount(original, true);
						if (!warning.isEmpty()) {
							mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning, true, true, false));
							return;
						}
					}
					if (blockMinValue) {
						String warning = ((OrderChecker) checker).checkMinOrderValue(original, true);
						if (!warning.isEmpty()) {
							mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning, true, true, false));
							return;
						}
					}
					StringBuilder warning = new StringBuilder();
					if (warnMaxDisc) {
						String warn = ((OrderChecker) checker).checkMaxDiscount(original, false);
						if (!warn.isEmpty()) {
							warning.append(warn);
							warning.append("\n\n");
						}
					}
					if (warnMinValue) {
						String warn = ((OrderChecker) checker).checkMinOrderValue(original, false);
						if (!warn.isEmpty()) {
							warning.append(warn);
						}
					}
					if (!warning.toString().isEmpty()) {
						mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning.toString(), false, true, false));
						return;
					}

					mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(false));
					mVm.showToast("Ο υπολογισμός του παραστατικού εφαρμόστηκε");
				}
			});
		} else {
			mVm.getCommand().postValue(DocumentScreenCommand.AskRevertCalc.INSTANCE);
		}
	}

	public void cancelCommercialPolicy() {
		commercialPolicyHandler.cancel();
	}

	/**
	 * Restores the dataset kept from before the calculation, if there is one, and recomputes the
	 * document state. deleteSubmit also resets CalcId to 0, and askAlert shows a warning.
	 */
	public void restoreOriginalOrder(boolean askAlert, boolean deleteSubmit) {
		OrderDataSet original = commercialPolicyHandler.resetOrder();
		if (original != null) {
			applyOrderDataset(original);
			updateDocumentState();
			if (deleteSubmit) setCalcId(0);
			if (askAlert) mVm.showWarning("Αναιρέθηκε ο υπολογισμός παραστατικού");
		}

	}


	/**
	 * Merges a server calculation into the original dataset. Each original line is matched to its
	 * calculated line by DocumentLineId, or to fresh item data through the updater; unmatched
	 * lines are reported and left as they are. Item fields and decimals are copied over, and the
	 * line discount percent is derived. Header flags follow the calculated header, and fast
	 * documents also copy missing values and recompute unit quantities.
	 */
	public void commercialPolicyReceived(OrderDataSet original, OrderDataSet calculated) {
		List<CursorRow> allDiscounts = original.getDiscounts();
		for (CursorRow row : original.getLines()) {
			String linePK = row.getString("DocumentLineId");
			String itemId = row.getString("ItemId");
			// The item code, or the print description when the code is missing, names the item in
			// error messages.
			String identifier = row.getString("ItemCode") == null ? "ItemPrintDescription" : "ItemCode";
			String itemcode = row.getString(identifier);
			// DocumentLineIds are matched ignoring case.
			CursorRow calclineRow = CollectionsKt.firstOrNull(calculated.getLines(), el -> linePK.equalsIgnoreCase(el.getString("DocumentLineId")));
			if (calclineRow == null) {
				StoreItemsUpdater itemsUpdater = createStoreItemUpdater();
				if (itemsUpdater != null) {
					calclineRow = itemsUpdater.getItemData(itemId, "i.ItemId");
				}
			}
			if (calclineRow == null) {
				mVm.reportError(new MessageThrowable("Το είδος %s δεν υπάρχει στη λίστα ειδών", new String[]{itemcode}), false);
				continue;
			}
			// An exception stops the copying for that line; fields already set stay set.
			try {
				int priceDecs = calclineRow.getInt("priceDecs");
				int valueDecs = calclineRow.getInt("valueDecs");
				row.put("priceDecs", priceDecs);
				row.put("valueDecs", valueDecs);

				row.put("QuantityMeasurementUnitId", calclineRow.get("QuantityMeasurementUnitId"));
				row.put("balance", calclineRow.get("balance"));
				row.put("checkedBalance", calclineRow.get("checkedBalance"));
				row.put("muDecimals1", calclineRow.get("muDecimals1"));
				row.put("muDecimals2", calclineRow.get("muDecimals2"));
				row.put("muDecimals3", calclineRow.get("muDecimals3"));

				row.put("MeasurementUnitAMUCode", calclineRow.get("MeasurementUnitAMUCode"));
				row.put("MeasurementGroupAMUId", calclineRow.get("MeasurementGroupAMUId"));
				row.put("amuDecimals", calclineRow.get("amuDecimals"));

				row.put("imageItemID", itemId + "_1_Thumb");

				//AUTA GIA OUS PERISOTEROUS ELEGXOUS KAI ALLAGES
				row.put("AllowZeroQuantity", calclineRow.get("AllowZeroQuantity"));
				row.put("ExemptZeroPrCheck", calclineRow.get("ExemptZeroPrCheck"));
				row.put("AllowZeroPrice", calclineRow.get("AllowZeroPrice"));
				row.put("MaxDiscount", calclineRow.get("MaxDiscount"));

				//category pinaka updates
				row.put("CustomerItemCollId", calclineRow.get("CustomerItemCollId"));
				row.put("CustomerItemCollNum", calclineRow.get("CustomerItemCollNum"));

				BigDecimal discountValue = row.getBigDecimal("TotalDiscountValue", valueDecs);
				BigDecimal grossValue = row.getBigDecimal("TotalGrossValue", valueDecs);

				// Lines that allow no discount get 0. Otherwise one line discount gives its
				// percent directly, and with none or several the percent is 100 times the total
				// discount over the gross value: for example, discount 15 on gross 150 gives 10 at
				// value decimals.
				if (row.getInt("DiscAllowed") == 0) {
					row.put("DiscountPerc", 0);
				} else {
					List<CursorRow> lineDiscounts = CollectionsKt.filter(allDiscounts, discRow -> linePK.equalsIgnoreCase(discRow.getString("DocumentLineId")));

					row.put("DiscountPerc", lineDiscounts.size() == 1 ?
							lineDiscounts.get(0).getBigDecimal("DiscountPercent", valueDecs) :
							new BigDecimal(100).multiply(discountValue)
									.divide(grossValue, RoundingMode.HALF_UP)
									.setScale(valueDecs, RoundingMode.HALF_UP)
					);
				}
			} catch (Exception ex) {
			}
		}

		// Carry header values over from the calculated dataset
		original.getHeader().put("Latitude", calculated.header.get("Latitude"));
		original.getHeader().put("Longitude", calculated.header.get("Longitude"));
		original.getHeader().put("CheckItemMaxDisc", calculated.header.getInt("CheckItemMaxDisc"));
		original.getHeader().put("CheckMinValue", calculated.header.getInt("CheckMinValue"));
		original.getHeader().put("MinEntryValue", calculated.header.getInt("MinEntryValue"));
		original.getHeader().put("EntryStatus", calculated.header.getInt("EntryStatus"));
		original.getHeader().put("IsPrinted", calculated.header.getInt("IsPrinted"));
		original.getHeader().put("InvoiceDelStatus", calculated.header.getInt("InvoiceDelStatus"));
		original.getHeader().put("InvoiceRegStatus", calculated.header.getInt("InvoiceRegStatus"));
		// The local document date takes precedence over the server's when present.
		if (mContextRow.get("DocumentDate") != null)
			original.getHeader().put("DocumentDate", mContextRow.get("DocumentDate"));
		if (isFastDocument()) {
			//Transfer missing values from calculated to original only for fast documents
			transferMissingValues(calculated.header, original.header);
			// Quantities of units 2 and 3 are always taken from the calculated lines; other
			// columns only when missing.
			matchAndTransferValues(calculated.getLines(), original.getLines(), "DocumentLineId", "QuantityUnit2", "QuantityUnit3");
			matchAndTransferValues(calculated.getTaxes(), original.getTaxes(), "TaxesLineId");
			matchAndTransferValues(calculated.getDiscounts(), original.getDiscounts(), "DocDiscountId");
			MeasurementUnitsHandler muHandler = new MeasurementUnitsHandler(new SFAMUValuesProvider());
			// Unit ids are copied into the MeasurementUnitAId, BId and CId keys that
			// saveToDatabase reads, and the other unit quantities are recomputed from
			// QuantityUnit1.
			for (CursorRow line : original.getLines()) {
				line.put("MeasurementUnitAId", line.get("MeasurementUnit1"));
				line.put("MeasurementUnitBId", line.get("MeasurementUnit2"));
				line.put("MeasurementUnitCId", line.get("MeasurementUnit3"));
				muHandler.applyMUCalculations(line, "QuantityUnit1", line.get("QuantityUnit1"));
			}

		}
		applyOrderDataset(original);
		updateDocumentState();
	}

	/**
	 * For each target row that has a key, copies values from the source row with the same key,
	 * ignoring case. A target row whose key has no source row ends the whole loop, and later rows
	 * are not merged.
	 */
	private void matchAndTransferValues(List<CursorRow> source, List<CursorRow> target, String key, String... excludedColumns) {
		for (CursorRow targetRow : target) {
			String id = targetRow.getString(key);
			if (id == null) continue;
			CursorRow sourceRow = CollectionsKt.firstOrNull(source, el -> id.equalsIgnoreCase(el.getString(key)));
			if (sourceRow == null) return;
			transferMissingValues(sourceRow, targetRow, excludedColumns);
		}
	}

	// Copies values the target lacks; the listed columns are copied even when the target has them.
	private void transferMissingValues(CursorRow source, CursorRow target, String... excludedColumns) {
		List<String> excludes = Arrays.asList(excludedColumns);
		for (Map.Entry<String, Object> entry : source.getData().entrySet()) {
			// Excluded column names match ignoring case, so "quantityunit2" counts as
			// "QuantityUnit2".
			if (!target.contains(entry.getKey()) || CollectionsKt.firstOrNull(excludes, exc -> exc.equalsIgnoreCase(entry.getKey())) != null)
				target.put(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Stores the calculated flag before the base class updates the state, and applies the document
	 * type lock again.
	 */
	@Override public boolean updateDocumentState() {
		mContextRow.put("isCalculated", commercialPolicyHandler.getCalculated());
		updateDetailEditable();
		return super.updateDocumentState();
	}

	/**
	 * Loads a dataset into the store and list, then the header totals and taxes, then the payment
	 * term and any non-blank oil registration code into the widgets. Finally it refreshes the
	 * list, totals and footer. The _is_calculated_ flag is put on the header before loading.
	 */
	public void applyOrderDataset(OrderDataSet dsToApply) {
		OrderDatasetLoader datasetLoader = new OrderDatasetLoader(mDocumentScreen, getAdapter(), getOrderStore());
		dsToApply.getHeader().put("_is_calculated_", commercialPolicyHandler.getCalculated());
		datasetLoader.loadDataset(dsToApply);
		setHeaderData(dsToApply);
		setTaxesData(dsToApply);
		// Widget updates may fail, for example when the details view is gone; such errors are
		// ignored.
		try {
			mDetailsFragment.getDetailView().setValue("payment", dsToApply.getHeader().getString("PaymentTermId"));
			String val = dsToApply.header.getString("OilRegCode");
			if (!StringExtKt.isNullOrBlank(val))
				mDetailsFragment.getDetailView().setValue("oilRegCode", val);
		} catch (Exception ignore) {
		}
		getAdapter().refresh();
		refreshDocumentTotals();
		refreshFooter();
	}

	/**
	 * The fast input handler uses the same overlay keyboard.
	 */
	@Override public void bindKeyboard(OverlayKeyboard keyboard) {
		super.bindKeyboard(keyboard);
		mFastInputHandler.setKeyboard(keyboard);
	}

	/**
	 * Sets translated captions for the header tab and the lines tab, where those tabs exist.
	 */
	@Override public void setTabTitles(TabLayout tabLayout) {
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		if (tab != null) tab.setText(mVm.getString("Επικεφαλίδα"));
		tab = tabLayout.getTabAt(1);
		if (tab != null) tab.setText(mVm.getString("Γραμμές"));
	}

	@Override public FastInputHandler getKeyboardHandler() {
		return mFastInputHandler;
	}

	/**
	 * Once all tabs exist, totals are computed when a store exists, and the footer is refreshed in
	 * any case.
	 */
	@Override public void onAllTabsInstantiated() {
		super.onAllTabsInstantiated();
		if (getStore() != null) {
			calculateHeaderData();
			refreshDocumentTotals();
		}
		refreshFooter();
	}

    /**
     * Sets HeaderDiscountPerc and HeaderDiscountValue; without a header discount both become empty
     * text. A null percent gives empty text, and kind 1 uses the stored percent. Other kinds
     * derive it as discount over the value before discount: discount 10 and remaining 90 give
     * 10.00, and a remaining value of 0 gives 0. A null stored value gives empty text; otherwise
     * the spread sum is stored.
     */
    private void calculateHeaderDiscount(BigDecimal discountValue, BigDecimal remainingValue) {
        OrderStore orderStore = getOrderStore();
        if (orderStore != null && orderStore.getHeaderDiscountData() != null
                && orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null) {
            if (orderStore.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt())
                    .getDiscountPercent() == null) {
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
     * Header discount amount spread onto a line, or 0 when the line has none.
     */
    private BigDecimal calculateHeaderDiscountLineValue(OrderStoreItem item) {
        if (item != null && item.getHeaderDiscountDetails() != null) {
            return item.getHeaderDiscountDetails().getDiscountValue();
        }
        return new BigDecimal(0);
    }

    /**
     * The calculation menu item is visible only for editable, uncalculated documents.
     */
    private void checkAllowOrderCalculation() {
        setOrderCalculationAllowed(!documentIsCalculated() && canEditDocument());
    }

    /**
     * Reads the customer from the widget when the details view exists, or else from mContextRow. A
     * record status of NEW or SUBMITTED counts as not yet sent, and an empty or non-text value
     * gives false.
     */
    public boolean isCustomerNew() {
        Object customer;

        if (mDetailsFragment != null && mDetailsFragment.getDetailView() != null) {
            customer = getWidgetValue("customer");
        } else {
            customer = mContextRow.getString("CustomerId");
        }

        if (customer instanceof String && !TextUtils.isEmpty(((String) customer))) {
            RecordStatus recordStatus = RecordStatusHandler.getStatusOfRecord(mDocumentScreen, "Customers", "CustomerId", ((String) customer));
            return recordStatus == RecordStatus.NEW || recordStatus == RecordStatus.SUBMITTED;
        }

        return false;
    }

    /**
     * A document is deliverable only when it is printed, its registration status is above 0 and
     * its shipping method has tracking.
     */
    public boolean isDeliverable() {
        boolean isPrinted = mContextRow.getInt("IsPrinted") == 1;
        boolean isRegistered = mContextRow.getInt("InvoiceRegStatus") > 0;
        boolean noTracking = withoutTracking();

        return isPrinted && isRegistered && !noTracking;
    }

    /**
     * Records the fast document flag with its document type, numbering and entry status. For fast
     * documents every user-defined field of the header and lines is set to null, and header
     * discounts are cleared.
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

    /**
     * True when an EntriesRelations row starts from this document, or links to it with
     * RelationType not 0 and ExtRelationType above 1 or null. The answer is cached. If the query
     * throws nothing is cached and false is returned, so the next call tries again.
     */
    public boolean isTransformedDocument() {
        if (transformedDocument == null) {
            String documentId = DatabaseUtils.sqlEscapeString(String.valueOf(mDocumentID));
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

    /**
     * Reads FastEntry for the document type in the docType widget and caches the answer. With no
     * document type or a failed query it returns false and asks again on later calls;
     * setIsFastDocument overrides the cache.
     */
    public boolean isFastDocument() {
        if (fastDocument == null) {
            Object fastDoc = getWidgetValue("docType");
            if (fastDoc != null) {
                String sql = "SELECT cet.FastEntry fastDoc FROM DocTypes dt " +
                        " LEFT JOIN CommEntryTypes cet ON cet.id = dt.DocTypeId AND cet.CompanyId = dt.CompanyId " +
                        "WHERE dt.DocTypeId = " + DatabaseUtils.sqlEscapeString(fastDoc.toString());
                try {
                    fastDocument = (new SingleLineQueryResult().executeQuery(sql).getInt() == 1);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }

        return fastDocument != null && fastDocument;
    }

    /**
     * Reads withoutTrTrack for the shipping method in the widget, or in mContextRow when the
     * widget is empty, and caches it. With no method or a failed query it returns false without
     * caching.
     */
    boolean withoutTracking() {
        if (withoutTrTrack == null) {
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

    /**
     * Sets IsPrinted to 1 in the database and in the context row; on failure the context row keeps
     * its value. The document state is refreshed either way.
     */
    public void markPrinted() {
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

    /**
     * Updates the registration status through the module and keeps the new status in mContextRow
     * only on success; the state refresh runs either way.
     */
    public void markDelivered(int status) {
        try {
            MyDataModule.INSTANCE.updateRegStatus(mDocumentScreen, mDocumentID, status).getGetOrThrow();
            mContextRow.put("InvoiceRegStatus", Integer.valueOf(status));
        } catch (Exception e) {
            /* ignore */
        } finally {
            updateDocumentState();
        }
    }

    /**
     * Reads the extra discount setting from the user settings of the current company; 1 enables
     * it.
     */
    public boolean extraDiscountsAreEnabled() {
        final String sql = "SELECT cus.ExtraDiscountsEnabled FROM ConfigUserSettings cus INNER JOIN User u ON cus.UserId = u.ID " +
                "WHERE cus.CompanyId = " + DatabaseUtils.sqlEscapeString(String.valueOf(mContextRow.getString("CompanyId")))
                + " AND cus.UserId = u.ID";

        return new SingleLineQueryResult().executeQuery(sql).getInt() == 1;
    }

    /**
     * The store is keyed by the linegid column that getListKey names.
     */
    @Override
    public Store createStore() {
        return new OrderStore(getListKey());
    }

    /**
     * Returns null when the base store is missing or is not an OrderStore, so callers check for
     * null.
     */
    public OrderStore getOrderStore() {
        Store store = super.getStore();
        return store instanceof OrderStore ? (OrderStore) store : null;
    }

    /**
     * Opens the header discount details only when the store holds at least one header discount;
     * otherwise it shows a message.
     */
    public void displayHeaderDiscounts() {
        try {
            OrderStore orderStore = getOrderStore();
            if (orderStore != null) {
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

    /**
     * Checks that extra discounts are enabled and the document is not fast, then asks the screen
     * to open the mass discount dialog for the line ids of the selected items. With no selection,
     * a toast asks for one.
     */
    public void showMultiDiscountDialog() {
        try {
            boolean optionEnabled = extraDiscountsAreEnabled();
            boolean isFastDoc = isFastDocument();
            OrderStore store = getOrderStore();
            if (store == null) {
                return;
            }
            if (!optionEnabled || isFastDoc) {
                mVm.showWarning("Η τρέχουσα διαμόρφωση δεν επιτρέπει τις εκπτώσεις χρήστη");
                return;
            }
            ArrayList<StoreItem> selectedItems = store.getSelectedItems();
            ArrayList<String> lineGids = new ArrayList<>();
            for (StoreItem item : selectedItems) {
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
     * Applies the two extra discount percentages to each given line. A zero percentage leaves that
     * line's existing detail alone, while a nonzero one replaces it with a new percentage detail
     * of zero value. Each line notifies listeners, and multi-select ends. Returns false only when
     * there is no order store.
     */
    public boolean setMultipleDiscountsToStore(List<String> lineGids, BigDecimal extra1DiscountPercentage, BigDecimal extra2DiscountPercentage) {
        OrderStore orderStore = getOrderStore();
        if (orderStore == null) {
            return false;
        }

        for (String lineGid : lineGids) {
            OrderStoreItem item = (OrderStoreItem) orderStore.getItem(lineGid);
            if (!BigDecimal.ZERO.equals(extra1DiscountPercentage)) {
                LineDiscountDetails extra1details = new LineDiscountDetails();
                extra1details.setDiscountPercent(extra1DiscountPercentage);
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

            orderStore.notifyListeners(ChangeType.CHANGE, item.getData());
        }

        setMultiSelect(false);

        return true;
    }

    /**
     * Builds an updater for the current header, or returns null when customer, site or document
     * type is missing, the store is not an OrderStore, or the command has no UPDATE_ITEMS action.
     */
    private StoreItemsUpdater createStoreItemUpdater() {
        CursorRow row = gatherData();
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

    /**
     * Finds the first context action whose command is exactly UPDATE_ITEMS.
     */
    private ContextAction getUpdateItemsCommand() {
        for (ContextAction action : mDocumentCommand.getActions()) {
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
        return "linegid";
    }

    /**
     * Replaces the store's taxes with the rows stored for this document. Any error is ignored and
     * leaves whatever taxes were loaded before it.
     */
    @Override
    protected void loadTaxes() {
        try {
            OrderStore store = getOrderStore();
            if (store == null) {
                return;
            }
            store.clearTaxes();

            MainDBHelper helper = new MainDBHelper(mDocumentScreen);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM DocumentTaxes WHERE DocumentId=?", new String[]{mDocumentID});

            while (cursor.moveToNext()) {
                CursorRow row = CursorUtils.getRow(cursor);
                store.addTax(row);
            }
            cursor.close();

            db.close();
            helper.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Multi-select disables the footer commands and tells the screen to switch mode; leaving it
     * enables them again.
     */
    public void setMultiSelect(boolean multiSelect) {
        mFooterView.allowCommands(!multiSelect);
        mVm.getCommand().postValue(new DocumentScreenCommand.SetMultiSelectMode(multiSelect));
    }

    /**
     * User-defined fields are read-only for submitted or final records and for every fast
     * document, whose fields setIsFastDocument clears.
     */
    @Override
    protected boolean isUDFReadOnly(int status) {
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

    /**
     * Writes ApplyDrulId and ApplyDscnId into the source row of the line with this DocumentLineId,
     * matched ignoring case; an unknown line is ignored.
     */
    public void updateFastPolicy(String documentLineId, String applyDrulId, String applyDscnId) {
        OrderStore orderStore = getOrderStore();
        if (orderStore == null) {
            return;
        }
        try {
            OrderStoreItem item = CollectionsKt.firstOrNull(orderStore.getOrderStoredItems(true),
                    storedItem -> documentLineId.equalsIgnoreCase(storedItem.getData().getString("DocumentLineId")));
            if (item == null) {
                return;
            }
            item.getData().getSourceRow().put("ApplyDrulId", applyDrulId);
            item.getData().getSourceRow().put("ApplyDscnId", applyDscnId);
        } catch (Throwable e) {
            mVm.reportError(e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults, Activity activity) {}

    /**
     * Handles the order-specific footer list commands. Revert receives the saved initial
     * discounts, summary toggles the totals view, and header discounts open their details. After
     * an apply, the returned discounts are kept for a later revert and the list is refreshed.
     */
    private class OrderFooterCommandListener extends BaseCommandListener {

        OrderFooterCommandListener(Context context, Store store) {
            super(context, store);
        }

        @Override
        protected boolean executeLocalListItemCommand(ListItemCommand command) {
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
            // Header discounts are shown, but the method still goes on to return false.
            if (command instanceof DisplayHeaderDiscountsCommand) {
                OrderManager.this.displayHeaderDiscounts();
            }

            return false;
        }

        @Override
        protected void onListItemCommandFinished(ListItemCommand command) {
            // Keeps the discounts as they were before applying, so a revert can restore them.
            if (command instanceof ApplyExtraDiscountCommand) {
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
