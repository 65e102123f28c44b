/*
 * Coordinates one document screen made of a header form and a list of lines, as an abstract base
 * that subclasses complete with saving, deletion, tab titles and list key. setupItemsList and
 * setupDetails create the list and details fragments. When the list fragment reports ready, a
 * background job fills the adapter's store from the list command's query, adds line discounts for
 * order managers, and subscribes to store changes. Header data is built from the context row,
 * global bindings and the detail widgets. Saving runs saveToDatabase off the UI thread and turns
 * its result code into a message and callbacks on the UI thread. Editability and change tracking
 * come from the context row's Status and RecordStatus, the details view's changed state and a flag
 * that store changes set.
 */
package gr.dorbeno.sfa.documents;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.prefs.IPreferences;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler;
import gr.dorbeno.sfa.documents.order.DocumentTotalsView;
import gr.dorbeno.sfa.documents.order.OrderManager;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.screens.details.DetailsViewFragment;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.screens.document.fragments.DocumentListFragment;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionHandler;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionJob;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager;
import gr.dorbeno.sfa.screens.list.picking.PickingManager;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.EmptyCommandListener;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreCreator;
import gr.dorbeno.sfa.utils.store.datachanges.StoreDataChangeListener;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the store, details-value, fragment-detach and store-creation callbacks itself, so one
 * instance is the listener for both tabs and for the list fragment's store.
 */
public abstract class DocumentManager implements StoreDataChangeListener, DetailsViewFragment.InitialValueChangedListener, BaseFragment.OnFragmentDetachedCallback, StoreCreator {

    /**
     * Result codes returned by saveToDatabase and interpreted in saveDocument; any value of
     * RESULT_SUCCESS or more counts as success, and codes with no branch there (for example
     * RESULT_ERROR_HANDLED) show nothing but still count as a failure for the completion listener.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR_SAVE = 0;
    public static final int RESULT_ERROR_MISSING_FIELDS = -1;
    public static final int RESULT_CANCELLED = -98;
    public static final int RESULT_ERROR_HANDLED = -99;
    public static final int RESULT_ERROR_NO_LINES = -2;
    public static final int RESULT_ERROR_QUANTITIES = -3;
    public static final int RESULT_ERROR_BALANCE = -4;
    protected final DocumentScreen mDocumentScreen;
    protected final NewDocumentCommand mDocumentCommand;
    protected final DocumentViewModel mVm;
    /**
     * Command paths keyed by name, filled through setCommands; entries are only added, never
     * removed, so a later map overrides earlier keys.
     */
    protected final HashMap<String, String> paramCommands = new HashMap<>();
    private final ItemSelectionHandler mItemSelectionHandler = new ItemSelectionHandler();
    private final BaseFragment.OnFragmentReadyCallback mDetailsReadyCallback = fragment -> onDetailsReady();
    /**
     * Header row of the document; RecordStatus, Status and header values are read from it and
     * written back to it, and addData replaces it with a merged copy.
     */
    protected CursorRow mContextRow;
    protected DetailsViewFragment mDetailsFragment;
    protected DocumentListFragment mTreeListFragment;
    /**
     * How picked items are inserted into the lines; starts as ALWAYS_NEW.
     */
    protected ItemInsertMode mItemInsertMode = ItemInsertMode.ALWAYS_NEW;
    protected IPreferences settings = SFAApplication.getSettings();
    public final DocumentChecker checker;
    protected ArrayList<PassedParamForCommand> mPassedParams;
    /**
     * Loaded state data.
     */
    protected DocumentManagerState mLoadedState;
    protected ListCommand mListCommand;
    protected DocumentTotalsView mDocumentTotalsView;
    protected CustomLayoutView mFooterView;
    protected String mDocumentID;
    /**
     * Set by any store change or by setChanged and cleared only by setSaved; isChanged combines it
     * with the details view's own changed state.
     */
    private boolean changed = false;
    /**
     * Runs once the list fragment is ready; the store exists only after that, because getStore
     * reaches it through the fragment's adapter.
     */
    private final BaseFragment.OnFragmentReadyCallback mListReadyCallback = new BaseFragment.OnFragmentReadyCallback() {
        @Override
        public void onFragmentReady(BaseFragment fragment) {
            try {

                AsyncUtils.run(new AsyncUtils.AsyncListener() {
                    @Override
                    public void onRunInBackground() {
                        // Without a list command there is no query to load, so taxes, the store
                        // listener and the footer listener are skipped as well.
                        if (mListCommand == null) {
                            return;
                        }
                        // Rows are read from the query only when the command carries no initial
                        // data id of 0; a non-zero id means the lines come from elsewhere.
                        if (mDocumentCommand.initialDataID == 0) {
                            loadStoreItemsFromQuery(mListCommand.query);
                        }
                        loadTaxes();
                        if (getStore() != null) {
                            getStore().addDataChangedListener(DocumentManager.this);
                            if (mFooterView != null) {
                                // Replaces any listener created earlier by
                                // getFooterCommandsListener, so the footer is bound to a listener
                                // created after the store is filled.
                                mFooterCommandsListener = createFooterCommandsListener();
                                mFooterView.setCommandListener(mFooterCommandsListener);
                            }
                        }
                    }


                    @Override
                    public void onRunInUI() {

                        // Called on the UI thread after the background work, so subclasses can set
                        // up input handlers against a loaded list.
                        onItemsListReady();
                    }
                });

            } catch (Exception e) {
                ErrorReporter.reportError(e);
            }

        }
    };
    /**
     * Resolves keys for getString.
     */
    private final Translator translator;
    private CommandListener mFooterCommandsListener;

    /**
     * Keeps references only; no fragment or list command exists until setupItemsList, setupDetails
     * or onChildFragmentInstantiated run.
     */
    public DocumentManager(DocumentScreen context, NewDocumentCommand docCmd, CursorRow cursorRow, DocumentViewModel viewModel, DocumentChecker documentChecker, Translator translator) {
        mDocumentScreen = context;
        mDocumentCommand = docCmd;
        mVm = viewModel;
        mContextRow = cursorRow;
        mDocumentID = docCmd.documentID;
        checker = documentChecker;
        this.translator = translator;
    }

    /**
     * Builds a header row: a copy of baseRow (or an empty row), then four global bindings, then
     * one entry per detail widget that has a data column, so widget values overwrite bindings and
     * base values with the same column name.
     */
    public static CursorRow gatherDocumentHeaderData(CursorRow baseRow, DetailsViewFragment detailsFragment, boolean keepPrefixedColumnsNames) {
        CursorRow row = new CursorRow();
        if (baseRow != null) {
            row = baseRow.copy();
        }
        row.put("WorkShiftId", DataBindingResolver.resolve("@workShiftId"));
        row.put("CompanyId", DataBindingResolver.resolve("@CompanyId"));
        row.put("CompanySiteId", DataBindingResolver.resolve("@CompanySiteId"));
        row.put("WarehouseId", DataBindingResolver.resolve("@WarehouseId"));

        if (detailsFragment != null && detailsFragment.getDetailView() != null) {
            for (DetailItemWidget widget : detailsFragment.getDetailView().getWidgets()) {
                String columnName = widget.getDataColumn();
                if (StringExtKt.isNullOrBlank(columnName)) {
                    continue;
                }
                // With keepPrefixedColumnsNames false, a column such as "{{header.Comments}}"
                // first loses its braces and then everything up to the last dot, giving
                // "Comments"; "header.Comments" gives the same, and a name with no dot is kept as
                // it is.
                if (keepPrefixedColumnsNames || !columnName.contains(".")) {
                    row.put(columnName, widget.getValue());
                } else {
                    if (columnName.contains(".")) {
                        if (columnName.startsWith("{{") && columnName.endsWith("}}")) {
                            columnName = columnName.substring(2, columnName.length() - 2);
                        }
                        columnName = columnName.substring(columnName.lastIndexOf(".") + 1);
                        row.put(columnName, widget.getValue());
                    }

                }
            }
        }
        return row;
    }

    public DocumentCloseInfo getDocumentCloseInfo() {
        return new DocumentCloseInfo(false);
    }

    /**
     * Adds to paramCommands; existing keys with the same name are overwritten.
     */
    public final void setCommands(Map<String, String> commands) {
        paramCommands.putAll(commands);
    }

    /**
     * The list command must exist before the fragment, because the fragment is created from it and
     * its read-only state.
     */
    public void setupItemsList() {
        if (mDocumentScreen == null) {
            return;
        }
        createListCommand();
        createTreeListFragment();
    }

    /**
     * Creates the list command from its path and the passed parameters; a missing path, a failed
     * creation or a command that is not a ListCommand leaves mListCommand null.
     */
    private void createListCommand() {
        if (StringExtKt.isNullOrBlank(mDocumentCommand.listCommandPath)) {
            return;
        }
        try {
            AppCommand command = CommandFactory.createCommand(mDocumentCommand.listCommandPath, mPassedParams);
            if (command instanceof ListCommand) {
                mListCommand = (ListCommand) command;
            }

        } catch (Exception e) {
            // no list command is used when it cannot be created
        }
        if (mListCommand == null) {
            return;
        }
        // Known list ids get an initial filter on the current document id, so the query only
        // returns this document's lines; "collectionlines" is matched case-sensitively,
        // "orderLines" ignoring case.
        if (mListCommand.id.equals("collectionlines")) {
            mListCommand.query.setInitialFilter("line.FinDocumentId='" + mDocumentID + "' and isHeader=0");
        } else if (mListCommand.id.equalsIgnoreCase("orderLines")) {
            mListCommand.query.setInitialFilter("line.DocumentId='" + mDocumentID + "'");
        }

        // Needs mPassedParams to be set through setCommandParams before this runs, because the
        // loop iterates it directly.
        for (PassedParamForCommand param : mPassedParams) {
            // A null value becomes an empty string so that replace gets a non-null argument and
            // the placeholder is removed rather than left in the query.
            if (param.value == null) {
                param.value = "";
            }
            // Each "[[name]]" placeholder in the select is replaced by the value, and every
            // command parameter with the same name (case-insensitive) gets it as its passed value.
            mListCommand.query.select = mListCommand.query.select.replace("[[" + param.name + "]]", param.value);
            for (CommandParameter source : mListCommand.commandParams) {
                if (source.name.equalsIgnoreCase(param.name)) {
                    source.passedValue = param.value;
                }
            }
        }
    }

    /**
     * Reads straight from the header row; unknown columns give whatever CursorRow.get returns for
     * them.
     */
    public Object getRowValue(String column) {
        return mContextRow.get(column);
    }

    /**
     * Read-only state is passed both at creation and through setReadOnly, and the ready callback
     * triggers the background load of the lines.
     */
    private void createTreeListFragment() {
        mTreeListFragment = DocumentListFragment.newInstance(mListCommand, mContextRow, !canEditDocument());
        mTreeListFragment.setStoreCreator(this);

        // Leaves 300 dp, converted to pixels, free below the list.
        mTreeListFragment.setBottomMargin(NumberExtKt.toPx(300.0F));
        if (!canEditDocument()) {
            mTreeListFragment.setReadOnly(true);
        }
        mTreeListFragment.addOnFragmentReadyCallback(mListReadyCallback);
    }

    protected void onItemsListReady() {
        setupFastInputHandler();
    }

    public DocumentListFragment getListFragment() {
        return mTreeListFragment;
    }

    /**
     * Acts only when a selection job is pending and its id equals requestCode; other results are
     * ignored.
     */
    public void onResult(int requestCode, int resultCode) {
        if (mItemSelectionHandler.getJob() == null) {
            return;
        }
        ItemSelectionJob job = mItemSelectionHandler.getJob();
        if (requestCode == job.getID()) {
            // On RESULT_OK without an adapter or store the job stays pending, so
            // onAllTabsInstantiated can process it once both fragments exist; any other result
            // code closes the job.
            if (resultCode == Activity.RESULT_OK) {
                if (getAdapter() != null && getStore() != null) {
                    processSelection(job);
                }
            } else {
                setSelectionJobDone(job);
            }
        }
    }

    /**
     * Base handling only refreshes the empty-list state; subclasses add the selected items and are
     * expected to call setSelectionJobDone.
     */
    protected void processSelection(ItemSelectionJob job) {
        if (mTreeListFragment != null) {
            mTreeListFragment.updateNoItemUI();
        }
    }

    /**
     * Marks the job done globally and clears the local handler, so later onResult calls for it are
     * ignored.
     */
    protected void setSelectionJobDone(ItemSelectionJob job) {
        ItemSelectionManager.getInstance().jobDone(job.getID());
        mItemSelectionHandler.clear();
    }

    /**
     * Both flags depend on fromMenu: with fromMenu false, closing and needsSave are passed as
     * false whatever the caller asked; with fromMenu true, needsSave follows the close info's
     * closeable value.
     */
    public void performSave(final Activity context, final boolean closing, final boolean fromMenu, final boolean showErrors) {
        saveDocument(context, fromMenu && closing, fromMenu && getDocumentCloseInfo().getCloseable(), showErrors);
    }

    /**
     * Forwards needsSave as the closing argument of the listener-based overload, with no listener;
     * the other flags are not read here.
     */
    protected void saveDocument(Context context, boolean closing, boolean needsSave, boolean overrideClosingByVersion) {

        saveDocument(context, needsSave, null);
    }

    /**
     * Ends picking first, then runs saveToDatabase on a background thread and handles its code on
     * the UI thread.
     */
    protected void saveDocument(Context context, boolean closing, final SaveCompletionListener saveSuccessActions) {

        PickingManager.getInstance().donePicking();
        AsyncThread.Start(asyncContext -> {
            final int saveResult = saveToDatabase(closing);
            asyncContext.runOnUi(() -> {
                boolean success = false;

                if (saveResult == RESULT_ERROR_SAVE) {
                    mVm.showToast("Η αποθήκευση του παραστατικού απέτυχε. Συμπληρώστε τα υποχρεωτικά πεδία.");
                } else if (saveResult == RESULT_ERROR_MISSING_FIELDS) {
                    mVm.showToast("Η αποθήκευση δεν μπορεί να ολοκληρωθεί. Υποχρεωτικά πεδία δεν έχουν συμπληρωθεί.");
                } else if (saveResult == RESULT_ERROR_NO_LINES) {
                    mVm.showToast("Η αποθήκευση δεν μπορεί να ολοκληρωθεί. Δεν υπάρχουν γραμμές στο παραστατικό.");
                } else if (saveResult == RESULT_CANCELLED) {
                    mVm.showToast("Η διαδικασία ακυρώθηκε");
                } else if (saveResult >= RESULT_SUCCESS) {
                    mVm.showToast(getSuccessString());
                    onAfterSaved(closing);
                    setSaved();
                    if (saveSuccessActions != null) {
                        saveSuccessActions.onSaveSuccess();
                    }
                    success = true;
                    mVm.saveCompleted();
                }
                // Every non-success code, including ones without a message, ends in onSaveFailed,
                // so the listener always hears exactly one outcome.
                if (saveSuccessActions != null && !success) {
                    saveSuccessActions.onSaveFailed();
                }
            });
        });
    }

    public CursorRow gatherData() {
        return gatherData(true);
    }

    /**
     * With keepPrefixedColumnsNames true, prefixed widget columns keep their full names; see
     * gatherDocumentHeaderData.
     */
    public CursorRow gatherData(boolean keepPrefixedColumnsNames) {
        return gatherDocumentHeaderData(mContextRow, getDetailsFragment(), keepPrefixedColumnsNames);
    }

    /**
     * The details form is built from the command's details path, the header row and the passed
     * parameters; its ready callback applies the read-only state.
     */
    public void setupDetails() {
        mDetailsFragment = DetailsViewFragment.newInstance(mDocumentCommand.detailsCommandPath, mContextRow, mPassedParams, true);
        mDetailsFragment.setValueChangedListener(this);
        mDetailsFragment.addOnFragmentReadyCallback(mDetailsReadyCallback);
    }

    /**
     * Read-only is applied only after the fragment is ready, because the detail view does not
     * exist before that.
     */
    protected void onDetailsReady() {
        if (!canEditDocument()) {
            mDetailsFragment.getDetailView().setReadOnly(true);
        }
    }

    public DetailsViewFragment getDetailsFragment() {
        return mDetailsFragment;
    }

    public void setCommandParams(ArrayList<PassedParamForCommand> params) {
        mPassedParams = params;
    }

    public ArrayList<PassedParamForCommand> getCommandParams() {
        return mPassedParams;
    }

    /**
     * Opens the database for reading and adds one store item per query row; the helper, database
     * and cursor are closed by try-with-resources.
     */
    private void loadStoreItemsFromQuery(final QueryParts query) {
        try {
            try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext())) {
                try (SQLiteDatabase db = helper.getReadableDatabase()) {
                    LogCat.log(() -> "loadItems_query " + query.toString());

                    Store store = getStore();
                    // Returning here also skips onAfterItemsLoaded, whereas an exception is
                    // reported and still reaches it.
                    if (store == null) {
                        return;
                    }
                    try (Cursor cur = db.rawQuery(query.toString(), null)) {
                        try {
                            // Change events are off during the bulk add so that filling the store
                            // does not mark the document changed; finally turns them back on even
                            // if a row fails.
                            store.disableChangeEvents();

                            // The adapter is non-null here because the store was obtained through
                            // it.
                            ArrayList<CursorRow> adapterData = getAdapter().getSourceData();
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    do {
                                        CursorRow row = CursorUtils.getRow(cur);
                                        row = synchronizeWithSource(row, adapterData);
                                        store.addItem(row);
                                        // Only order managers load discounts, one query per line.
                                        if (this instanceof OrderManager) {
                                            loadLineDiscounts(db, store, row);
                                        }
                                    } while (cur.moveToNext());
                                }
                            }
                        } finally {
                            store.enableChangeEvents();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
        onAfterItemsLoaded();

    }

    /**
     * Collects the line's discount rows by the "linegid" value, keyed by DiscountTypeId, so a
     * later row with the same type replaces an earlier one; the data is attached only when at
     * least one row exists and the store is an OrderStore.
     */
    private void loadLineDiscounts(SQLiteDatabase db, Store store, CursorRow line) {
        LineDiscountData data = null;
        String lineGID = line.getString("linegid");

        try (Cursor cur = db.rawQuery("SELECT DocDiscountId, " +
                "      DocumentId, " +
                "      DocumentLineId, " +
                "      DiscountTypeId, " +
                "      ExecutionOrder, " +
                "      DiscountKind, " +
                "      DiscountSource, " +
                "      DiscountPercent, " +
                "      DiscountValue, " +
                "      DiscountVATValue " +
                " FROM DocumentDiscounts where DocumentLineId = ?", new String[]{lineGID})) {

            if (cur != null && cur.moveToFirst()) {
                do {
                    LineDiscountDetails details = new LineDiscountDetails();
                    details.setDiscountTypeId(cur.getInt(cur.getColumnIndexOrThrow("DiscountTypeId")));
                    details.setDiscountPercent(NumberExtKt.bigDecimalFromObject(cur.getDouble(cur.getColumnIndexOrThrow("DiscountPercent")), 2));
                    details.setExecutionOrder(cur.getInt(cur.getColumnIndexOrThrow("ExecutionOrder")));
                    details.setDiscountSource(cur.getInt(cur.getColumnIndexOrThrow("DiscountSource")));
                    details.setDocumentId(cur.getString(cur.getColumnIndexOrThrow("DocumentId")));
                    details.setDiscountKind(cur.getInt(cur.getColumnIndexOrThrow("DiscountKind")));
                    details.setDiscountValue(NumberExtKt.bigDecimalFromObject(cur.getDouble(cur.getColumnIndexOrThrow("DiscountValue")), 2));
                    details.setDiscountVATValue(NumberExtKt.bigDecimalFromObject(cur.getDouble(cur.getColumnIndexOrThrow("DiscountVATValue")), 2));
                    if (data == null) {
                        data = new LineDiscountData();
                    }
                    data.getDiscountDetails().put(cur.getInt(cur.getColumnIndexOrThrow("DiscountTypeId")), details);

                } while (cur.moveToNext());
            }

            // Header discounts are rows of this document with no line id; they are re-read for
            // every line and set on the store each time, so the last read wins.
            try (Cursor headerCur = db.rawQuery("SELECT * " +
                    "  FROM DocumentDiscounts where DocumentId = ? and DocumentLineId is null", new String[]{mDocumentID})) {

                if (headerCur != null && headerCur.moveToFirst()) {
                    //we have header discounts
                    if (store instanceof OrderStore) {
                        LineDiscountData headerData = new LineDiscountData();
                        do {
                            LineDiscountDetails details = new LineDiscountDetails();
                            details.setDiscountTypeId(headerCur.getInt(headerCur.getColumnIndexOrThrow("DiscountTypeId")));
                            details.setDiscountPercent(NumberExtKt.bigDecimalFromObject(headerCur.getDouble(headerCur.getColumnIndexOrThrow("DiscountPercent")), 2));
                            details.setExecutionOrder(headerCur.getInt(headerCur.getColumnIndexOrThrow("ExecutionOrder")));
                            details.setDiscountSource(headerCur.getInt(headerCur.getColumnIndexOrThrow("DiscountSource")));
                            details.setDocumentId(headerCur.getString(headerCur.getColumnIndexOrThrow("DocumentId")));
                            details.setDiscountKind(headerCur.getInt(headerCur.getColumnIndexOrThrow("DiscountKind")));
                            details.setDiscountValue(NumberExtKt.bigDecimalFromObject(headerCur.getDouble(headerCur.getColumnIndexOrThrow("DiscountValue")), 2));
                            details.setDiscountVATValue(NumberExtKt.bigDecimalFromObject(headerCur.getDouble(headerCur.getColumnIndexOrThrow("DiscountVATValue")), 2));
                            headerData.getDiscountDetails().put(details.getDiscountTypeId(), details);
                        } while (headerCur.moveToNext());
                        ((OrderStore) store).setHeaderDiscountData(headerData);
                    }
                }
            }

            if (data != null) {
                if (store instanceof OrderStore) {
                    ((OrderStore) store).setLineDiscounts(line, data);
                }
            }
        }
    }

    /**
     * Null until the list fragment and its adapter exist, and again after the list fragment
     * detaches.
     */
    public Store getStore() {
        return getAdapter() != null ? getAdapter().getStore() : null;
    }

    public DocumentListAdapter getAdapter() {
        return (mTreeListFragment != null) ? mTreeListFragment.getAdapter() : null;
    }

    /**
     * Clearing the store does not change the changed flag.
     */
    @Override
    public void onDataCleared() {

    }

    /**
     * Any store change, of any type, marks the document changed.
     */
    @Override
    public void onDataChanged(ChangeType type, StoreItemData data) {
        LogCat.log(() -> "changing triggered from data ");
        changed = true;
    }

    public void setFooterView(CustomLayoutView footerView) {
        mFooterView = footerView;
    }

    public void setTotalsView(DocumentTotalsView view) {
        mDocumentTotalsView = view;
    }

    public String getDocumentId() {
        return mDocumentID;
    }

    public ItemSelectionHandler getItemSelectionHandler() {
        return mItemSelectionHandler;
    }

    /**
     * Checks if document has changed
     */
    public boolean isChanged() {
        // Requires the details fragment and its view to exist; a missing one throws.
        boolean detailsChanged = getDetailsFragment().getDetailView().isChanged();

        int recordStatus = getRecordStatus().getValue();
        LogCat.log(() -> "changing is " + detailsChanged + " and " + recordStatus + " and already has" + this.changed);
        // Only documents whose RecordStatus value is at most MODIFIED report changes; higher
        // statuses are never considered changed.
        return (recordStatus <= RecordStatus.MODIFIED.getValue() && (detailsChanged || this.changed));
    }

    /**
     * After this, isChanged is false until a widget or store change happens again.
     */
    public void setSaved() {
        getDetailsFragment().getDetailView().setSaved();
        changed = false;
    }

    protected final void setChanged() {
        changed = true;
    }

    public void onAfterSaved(boolean needsSave) {
    }

    /**
     * Returns the checker's message for missing required widgets; requires the details view to
     * exist.
     */
    public String checkRequiredFields() {
        return checker.checkRequiredFields(getDetailsFragment().getDetailView().getWidgets());
    }

    /**
     * Created lazily; the list ready callback may replace it with a fresh listener later.
     */
    public final CommandListener getFooterCommandsListener() {
        if (mFooterCommandsListener == null) {
            mFooterCommandsListener = createFooterCommandsListener();
        }
        return mFooterCommandsListener;
    }

    /**
     * Subclasses return a listener that runs footer commands; the base does nothing with them.
     */
    protected CommandListener createFooterCommandsListener() {
        return new EmptyCommandListener();
    }

    /**
     * A document can be edited while its Status is at most 1 and it is either opened by a new command
     * or still a new record that is not calculated.
     */
    public boolean canEditDocument() {
        // Example: Status 2 returns false at once; Status 1 with RecordStatus NEW on a calculated
        // document returns false; otherwise a new command, a null status or NEW allows editing.
        RecordStatus recordStatus = getRecordStatus();

        if (mContextRow.getInt("Status") > 1) {
            return false;
        }
        if (recordStatus == RecordStatus.NEW && documentIsCalculated()) {
            return false;
        }
        // The null check covers a RecordStatus value that fromValue does not map.
        return mDocumentCommand.isNew || recordStatus == null || recordStatus == RecordStatus.NEW;

    }

    /**
     * A header row with no RecordStatus is treated as NEW.
     */
    public RecordStatus getRecordStatus() {
        Object value = mContextRow.get("RecordStatus");
        if (value == null) {
            return RecordStatus.NEW;
        }

        return RecordStatus.fromValue(NumberExtKt.intFromObject(value));
    }

    public void setRecordStatus(RecordStatus recordStatus) {
        mContextRow.put("RecordStatus", recordStatus.getValue());
    }

    public String allowExit() {
        return null;
    }

    /**
     * The merged row replaces mContextRow, so later reads and gatherData see the added values.
     */
    public void addData(CursorRow row) {
        mContextRow = mContextRow.mergeWith(row);

    }

    public abstract void deleteDocument();

    public boolean canSaveOnline() {
        return false;
    }

    /**
     * Flips the show-images preference and redraws rows and header; needs the list fragment to be
     * attached.
     */
    public void toggleImageState() {
        settings.setShowImages(!settings.getShowImages());
        mTreeListFragment.getAdapter().refresh();
        mTreeListFragment.refreshHeader();
    }

    public void bindKeyboard(OverlayKeyboard keyboard) {
        //Default do nothing
    }

    public boolean onMenuAction(int menuId, TabLayout tabs) {
        return false;
    }

    public void onCreationFinished() {

    }

    protected void onAfterItemsLoaded() {
    }

    /**
     * This method is used to alter the values of the newly created details view.
     */
    @Override
    public void editInitialDetailData(CursorRow contextRow) {

    }

    public void onTabSelected(int position) {
    }

    /**
     * Wires a fragment that exists independently of setupDetails or setupItemsList: callbacks,
     * listeners and context are attached again, and the list command is created if it is still
     * missing.
     */
    public void onChildFragmentInstantiated(Fragment fragment) {
        if (fragment instanceof DetailsViewFragment) {
            mDetailsFragment = (DetailsViewFragment) fragment;
            mDetailsFragment.addOnFragmentReadyCallback(mDetailsReadyCallback);
            mDetailsFragment.setValueChangedListener(this);
            mDetailsFragment.setContext(mDocumentScreen);
            mDetailsFragment.addOnFragmentDetachedCallback(this);
        } else if (fragment instanceof DocumentListFragment) {
            mTreeListFragment = (DocumentListFragment) fragment;

            // The store listener is added only if the adapter already has a store; otherwise the
            // list ready callback adds it.
            if (getStore() != null) {
                getStore().addDataChangedListener(this);

            }
            mTreeListFragment.setContext(mDocumentScreen);
            mTreeListFragment.addOnFragmentDetachedCallback(this);
            if (mListCommand == null) {
                createListCommand();
            }

            if (getAdapter() != null) {
                setupFastInputHandler();
            }
        }
        // Runs each time either fragment arrives while the other is present.
        if (mDetailsFragment != null && mTreeListFragment != null) {
            onAllTabsInstantiated();
        }
    }

    /**
     * Resumes a pending selection whose job is not yet done, so a selection result that arrived
     * before the fragments existed is still applied.
     */
    public void onAllTabsInstantiated() {
        ItemSelectionJob job = mItemSelectionHandler.getJob();
        if (job != null) {
            if (!ItemSelectionManager.getInstance().isJobDone(job.getID())) {
                processSelection(job);
            }
        }
    }

    @Override
    public void onValueChanged(DetailItemWidget widget, String oldVal, String val) {
    }

    @Override
    public void onComboContentsChangedBecauseOfBinding(String globalName, DetailItemWidget instance) {
    }

    public abstract void setTabTitles(TabLayout tabs);

    public abstract int saveTemp();

    public abstract int saveToDatabase(boolean close);

    public boolean getShouldCloseOnEnd() {
        return false;
    }

    /**
     * Hook for subclasses; called when the list is ready or when an adapter exists on
     * instantiation.
     */
    protected void setupFastInputHandler() {

    }

    protected void loadTaxes() {
    }

    public FastInputHandler getKeyboardHandler() {
        return null;
    }

    /**
     * Synchronize some data to the row that will be added to store
     *
     * @param rowToAdd          the row to add
     * @param dataUsedByAdapter rows used by the adapter
     * @return the updated row
     */
    protected CursorRow synchronizeWithSource(CursorRow rowToAdd, List<CursorRow> dataUsedByAdapter) {
        return rowToAdd;
    }

    protected boolean isUDFReadOnly(int recordStatus) {
        return false;
    }

    public boolean documentIsCalculated() {
        return false;
    }

    public abstract String getListKey();
    public abstract String getSuccessString();

    private void onAllTabsDetached() {
    }

    /**
     * Removes every callback and listener registered on the fragment and drops the reference, so
     * no detached fragment is kept or notified.
     */
    @Override
    public void onFragmentDetached(BaseFragment detachedFragment) {
        if (detachedFragment instanceof DetailsViewFragment) {
            mDetailsFragment.removeOnFragmentReadyCallback(mDetailsReadyCallback);
            mDetailsFragment.removeOnFragmentDetachedCallback(this);
            mDetailsFragment.setValueChangedListener(null);
            mDetailsFragment = null;
        } else if (detachedFragment instanceof DocumentListFragment) {
            mTreeListFragment.removeOnFragmentReadyCallback(mListReadyCallback);
            mTreeListFragment.removeOnFragmentDetachedCallback(this);
            if (getStore() != null) {
                getStore().removeDataChangedListener(this);
            }
            mTreeListFragment = null;
        }
        if (mDetailsFragment == null && mTreeListFragment == null) {
            onAllTabsDetached();
        }
    }

    /**
     * Widgets defined read-only are skipped; "onEmpty" widgets follow the flag, "always" widgets
     * are forced editable, and widgets with any other editable value are left as they are.
     */
    protected void setHeaderReadOnlyMode(boolean readOnly) {

        for (DetailItemWidget widget : getDetailsFragment().getDetailView().getWidgets()) {
            if (widget.getDefinition().isReadOnly) {
                continue;
            }
            if ("onEmpty".equals(widget.getDefinition().editable)) {
                widget.setCurrentEditableState(!readOnly);

            }
            else if ("always".equals(widget.getDefinition().editable)) {
                widget.setCurrentEditableState(true);

            }
        }
    }

    /**
     * Read-only when RecordStatus is OFFLINE_FINAL or above, or when the document is calculated;
     * the result is pushed to each existing part of the screen and returned.
     */
    public boolean updateDocumentState() {
        boolean documentIsReadOnly = false;
        RecordStatus recordStatus = getRecordStatus();
        if (recordStatus.getValue() >= RecordStatus.OFFLINE_FINAL.getValue() || documentIsCalculated()){
            documentIsReadOnly = true;
        }
        if (mDetailsFragment != null && mDetailsFragment.getDetailView() != null) {
            mDetailsFragment.getDetailView().setReadOnly(documentIsReadOnly);
        }
        if (mTreeListFragment != null) {
            mTreeListFragment.setReadOnly(documentIsReadOnly);
        }
        if (mFooterView != null) {
            // The footer switches to its "readonly" layout and is then rebound to the header row
            // in either case.
            if (documentIsReadOnly) {
                mFooterView.setLayout("readonly");
            } else {
                mFooterView.setDefaultLayout();
            }
            refreshFooter();
        }
        if (mDocumentScreen != null) {
            mDocumentScreen.updateActionVisibility(recordStatus);
        }
        return documentIsReadOnly;
    }

    /**
     * Rebinds the footer layout to the current header row so totals and fields show its values.
     */
    protected final void refreshFooter() {
        if (mFooterView == null) {
            return;
        }
        CustomLayoutViewLoader loader = new CustomLayoutViewLoader(mDocumentScreen);
        loader.updateData(mFooterView, mContextRow);
    }

    /**
     * Called by the list fragment, which was given this manager as its store creator; the store is
     * named by the subclass's list key.
     */
    @Override
    public Store createStore() {
        return new Store(getListKey());
    }

    public DocumentScreen getDocumentScreen() {
        return mDocumentScreen;
    }

    public NewDocumentCommand getCommand() {
        return mDocumentCommand;
    }

    public ListCommand getListCommand() {
        return mListCommand;
    }

    /**
     * Checks run in order and stop at the first failure with a warning: widget validation,
     * positive document total, positive line values, then at least one line.
     */
    public boolean checkDocumentValidForSave(boolean close, boolean finalize) {
        Store store = getStore();
        String validateDetailFormError = checker.validateDetailForm(getDetailsFragment().getDetailView().getWidgets());
        if (validateDetailFormError != null) {
            mVm.showWarning(validateDetailFormError);
            return false;
        }
        if (!checker.isOrdersTotalPositive(mContextRow)) {
            mVm.showWarning("Δεν μπορεί να αποθηκευτεί παραστατικό με αρνητική συνολική αξία");
            return false;
        }

        if (!checker.areOrderLinesPositive(store)) {
            mVm.showWarning("Δεν μπορεί να αποθηκευτεί παραγγελία με αρνητική αξία στις γραμμές");
            return false;
        }
        if (!checker.hasLines(store)) {
            mVm.showWarning("Η αποθήκευση δεν μπορεί να ολοκληρωθεί. Δεν υπάρχουν γραμμές στο παραστατικό.");
            return false;
        }

        return true;
    }

    /**
     * Any missing required parameter throws and is reported; a non-numeric domain also ends in the
     * catch through parseInt.
     */
    public void displayHeaderUDFDialog(ContextAction action) {
        try {
            CursorRow row = gatherData();
            boolean isReadOnly = isUDFReadOnly(row.getInt("RecordStatus"));


            String lookups = action.getParamValue("nameLookups");
            if (lookups == null) {
                throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο nameLookups");
            }

            String keys = action.getParamValue("keyLookups");
            if (keys == null) {
                throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο keyLookups");
            }

            String domainStr = action.getParamValue("domain");
            if (domainStr == null) {
                throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο domain");
            }
            int domain = Integer.parseInt(domainStr);
            String titlesQuery = action.getParamValue("titlesTable");
            if (titlesQuery == null) {
                throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο titlesTable");
            }
            LinkedHashMap<String, String> map = new LinkedHashMap<>();

            // Only parameters whose name starts with "data" in any case go into the map, with
            // those four characters removed: "dataColor" becomes "Color"; values are resolved
            // against the gathered header row and keep parameter order.
            for (PassedParamForCommand param : action.params) {
                String key = param.name;
                String value = param.value;
                value = DataBindingResolver.resolve(value, new RowColumnBrowser(row));

                if (key.toLowerCase().startsWith("data")) {
                    map.put(key.substring(4), value);
                }
            }
            mVm.getCommand().postValue(new DocumentScreenCommand.ShowHeaderUDFDialog(map, domain, titlesQuery, lookups, keys, isReadOnly));

        } catch (Exception e) {
            ErrorReporter.reportError(e.getMessage());
        }

    }

    /**
     * A null bundle gives an empty row; otherwise each fixed field name is read as a string, with
     * no type conversion.
     */
    public CursorRow getBundleData(Bundle bundle) {
        CursorRow cursorRow = new CursorRow();
        if (bundle == null) {
            return cursorRow;
        }

        cursorRow.put("StringField1", bundle.getString("StringField1"));
        cursorRow.put("StringField2", bundle.getString("StringField2"));
        cursorRow.put("StringField3", bundle.getString("StringField3"));
        cursorRow.put("StringField4", bundle.getString("StringField4"));
        cursorRow.put("StringField5", bundle.getString("StringField5"));
        cursorRow.put("StringField6", bundle.getString("StringField6"));
        cursorRow.put("StringField7", bundle.getString("StringField7"));

        cursorRow.put("FloatField1", bundle.getString("FloatField1"));
        cursorRow.put("FloatField2", bundle.getString("FloatField2"));
        cursorRow.put("FloatField3", bundle.getString("FloatField3"));
        cursorRow.put("FloatField4", bundle.getString("FloatField4"));
        cursorRow.put("FloatField5", bundle.getString("FloatField5"));
        cursorRow.put("FloatField6", bundle.getString("FloatField6"));
        cursorRow.put("FloatField7", bundle.getString("FloatField7"));

        cursorRow.put("LookupField1", bundle.getString("LookupField1"));
        cursorRow.put("LookupField2", bundle.getString("LookupField2"));
        cursorRow.put("LookupField3", bundle.getString("LookupField3"));
        cursorRow.put("LookupField4", bundle.getString("LookupField4"));
        cursorRow.put("LookupField5", bundle.getString("LookupField5"));
        cursorRow.put("LookupField6", bundle.getString("LookupField6"));
        cursorRow.put("LookupField7", bundle.getString("LookupField7"));

        cursorRow.put("DateField1", bundle.getString("DateField1"));
        cursorRow.put("DateField2", bundle.getString("DateField2"));
        cursorRow.put("DateField3", bundle.getString("DateField3"));
        cursorRow.put("DateField4", bundle.getString("DateField4"));

        cursorRow.put("BooleanField1", bundle.getString("BooleanField1"));
        cursorRow.put("BooleanField2", bundle.getString("BooleanField2"));
        cursorRow.put("BooleanField3", bundle.getString("BooleanField3"));
        cursorRow.put("BooleanField4", bundle.getString("BooleanField4"));
        cursorRow.put("RecordStatus", (cursorRow.get("RecordStatus") == null ? RecordStatus.NEW : RecordStatus.MODIFIED).getValue());
        return cursorRow;
    }

    /**
     * Shows a message and jumps to the first tab, where the header form is expected.
     */
    public void actOnRequiredFieldsMissing(TabLayout tabLayout) {
        mVm.showToast("Παρακαλώ συμπληρώστε όλα τα υποχρεωτικά πεδία στο παραστατικό πριν προσθέσετε είδη.");
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Helper method to get a particular widget by its name
     *
     * @param name the global name of the widget
     * @return the values, or null
     */
    public String getWidgetValue(String name) {
        DetailsViewFragment fragment = getDetailsFragment();
        if (fragment == null) {
            return null;
        }
        DetailsView view = fragment.getDetailView();
        if (view == null) {
            return null;
        }
        DetailItemWidget widget = view.getWidgetByName(name);
        if (widget == null) {

            return null;
        }
        Object value = widget.getValue();
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Helper method to get a string translated
     *
     * @param key the key for getting the corresponding translation
     * @return the translated string
     */
    protected String getString(String key, String... args) {
        // Passes the optional arguments to the translator along with the key.
        return translator.translate(key, args);
    }

    /**
     * Receives the outcome of saveDocument; exactly one of the two methods is called per save that
     * has a listener.
     */
    public interface SaveCompletionListener {
        /**
         * Called when saving completed successfully.
         */
        void onSaveSuccess();

        /**
         * Called when saving did not complete successfully.
         */
        void onSaveFailed();
    }

}
