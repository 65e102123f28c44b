/*
 * Drives one RecyclerView list from a ListCommand. It builds a query from the command plus the
 * current filter text and ORDER BY statement, and loads it asynchronously through ListDataLoader.
 * The first result creates the Store and an adapter chosen by selection mode, and later filter,
 * sorting, refresh and layout calls reload or swap the cursor on that adapter. The current
 * DBCursorConnection, the adapter (replaced when long press toggles multi-selection) and the
 * filter and sorting strings are shared by every load path. Listeners must be set before
 * setupAsync to receive its query events, and setLayout needs the adapter that setup creates.
 */
package gr.dorbeno.sfa.screens.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.main.NewOtherItemActivity;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.base.VMBaseActivity;
import gr.dorbeno.sfa.screens.list.cursorcreator.CursorCreator;
import gr.dorbeno.sfa.screens.list.cursorcreator.CursorCreatorFactory;
import gr.dorbeno.sfa.screens.list.cursorcreator.MemoryCursorCreator;
import gr.dorbeno.sfa.screens.list.utils.ListHandlerRestoreInfo;
import gr.dorbeno.sfa.ui.bubbleactions.BubbleActions;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.MultiSelectAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.SingleSelectAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.OnStartDragListener;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.SimpleItemTouchHelperCallback;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.filters.SearchFilterHandler;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SearchItemDefinitionFactory;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.sorting.SortingHandler;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment;
import gr.dorbeno.sfa.ui.views.screennotification.ScreenNotification;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.files.FileUtils;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.datachanges.StoreDataChangeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Helper class that handles querying the database, filtering, ordering, and keeps the views in sync
 * with the selection store. This class is to be used according to the composition pattern.
 */
@SuppressWarnings("unused")
public class CustomListHandler implements CustomViewAdapter.SelectionListener, OnStartDragListener, CustomViewAdapter.AdapterScrollListener, StoreDataChangeListener {
    /**
     * Bundle key under which loadState expects a parcelable CustomListHandlerState, the same kind
     * of object getState builds.
     */
    static final String STATE = "CUSTOM_LIST_HANDLER_STATE";
    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final ListCommand mListCommand;
    /**
     * Passed to every adapter created here; when true cursorInitialized also attaches an
     * ItemTouchHelper.
     */
    private final boolean enableDrag;
    private final ArrayList<FiltersChangedListener> mFilterListeners;
    private final ArrayList<DataChangedListener> mDataListeners;
    private final ArrayList<CustomListHandlerListener> mListeners;
    private final SearchFilterHandler mSearchHandler;
    private final SortingHandler mSortingHandler;
    /**
     * Every load (setup, filter or sort change, refresh, paging) goes through this loader, which
     * is built with this handler and is given the adapter once it exists.
     */
    private final ListDataLoader mListLoader;
    /**
     * Attached to the RecyclerView only while the current layout variant is horizontal; see
     * updateSnapHelper.
     */
    private final SnapHelper mSnapHelper;
    /**
     * Null until the first load yields a cursor and a readable layout file; replaced by a
     * different adapter class when long press toggles multi-selection.
     */
    private CustomViewAdapter mAdapter;
    /**
     * Index into mListCommand.layouts; setLayout wraps values at or past the list size back to 0.
     */
    private int currentLayoutIndex = 0;
    /**
     * Owns the cursor currently shown; updateCursorConnection closes the previous one before
     * storing a new one.
     */
    private DBCursorConnection mCurrentConnection;
    /**
     * True only while a drill-down list has been switched to multi-selection by a long press.
     */
    private boolean mMultiSelectionModeActivated;
    private TreeItemsInListListener mTreeItemsInListListener;
    private MultiSelectionModeListener mMultiSelectionModeListener;
    private QueryExecutionListener mQueryListener;
    private ItemTouchHelper mItemTouchHelper;
    private ItemsListener mItemsListener;
    /**
     * Set anew on every createCursor call; refresh checks whether it is a MemoryCursorCreator to
     * decide between a redraw and a requery.
     */
    private CursorCreator mCursorCreator;
    /**
     * Chooses the creator in createCursor; turned on in setupAsync when the command sets
     * loadRowsToStore.
     */
    private boolean mUseMemoryCursor = false;
    /**
     * Current filter text and ORDER BY statement; getFilteredQuery merges them into a copy of the
     * command's query, and getState saves them.
     */
    private String mFilter_CurrentAdditionalFilter;
    private String mFilter_CurrentSorting;

    /**
     * The command is validated here, so a missing key column in a selecting list is reported at
     * construction, before any load.
     */
    CustomListHandler(Context context, RecyclerView recyclerView, ListCommand listCommand,
                      boolean isDragEnabled) {
        mContext = context;
        mRecyclerView = recyclerView;
        mListCommand = listCommand;
        enableDrag = isDragEnabled;
        mFilterListeners = new ArrayList<>();
        mDataListeners = new ArrayList<>();
        mListeners = new ArrayList<>();
        mSearchHandler = new SearchFilterHandler();
        mSortingHandler = new SortingHandler();
        mListLoader = new ListDataLoader(this);
        checkListCommandForErrors();

        mSnapHelper = new PagerSnapHelper();
    }

    /**
     * Same as the main constructor with dragging disabled.
     */
    CustomListHandler(Context context, RecyclerView recyclerView, ListCommand listCommand) {
        this(context, recyclerView, listCommand, false);
    }

    /**
     * Runs in a fixed order: spacing decoration, initial sorting, initial search filters, saved
     * state (which overrides both), layout manager, then the first load. setupFinished runs after
     * a successful load, whether or not an adapter was created, and is not run on a load error or
     * when no layout manager can be built.
     */
    void setupAsync(@Nullable Bundle savedInstanceState, Runnable setupFinished) {
        if (mListCommand != null && mListCommand.spacing > 0) {
            //do use mListCommand.spacing to apply internal spacing
            mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                           RecyclerView.State state) {
                    // Spacing goes on both top and bottom of every item, so with spacing 8 two
                    // adjacent rows are 16 apart while the first and last rows keep 8 at the list
                    // edges.
                    outRect.top = mListCommand.spacing;
                    outRect.bottom = mListCommand.spacing;
                }
            });
        }

        if (mListCommand != null && mListCommand.query != null) {
            // Seeds the sorting handler so that a later onSortingChanged builds its statement
            // starting from the command's own ORDER BY.
            mSortingHandler.setInitialSorting(mListCommand.query.orderBy);
            mFilter_CurrentSorting = mListCommand.query.orderBy;
            // With loadRowsToStore, createCursor uses the memory cursor creator; cursorInitialized
            // then preloads the rows into the store, and refresh only redraws instead of
            // requerying.
            if (mListCommand.loadRowsToStore) {
                setUseMemoryCursor(true);
            }
        }

        // Each initialSearch key is matched case-insensitively against the ids of
        // searchItemDefinitions, taking the first match, and the resulting FilterChange is applied
        // without running a query. The changes accumulate in mSearchHandler, and the combined text
        // is read once after the loop.
        if (mListCommand != null && mListCommand.initialSearch.size() > 0) {
            for(Map.Entry<String, String> initialSearchEntry : mListCommand.initialSearch.entrySet()){
                GeneralSearchItemDefinition generalDefinition = null;
                for(GeneralSearchItemDefinition searchDefinition : mListCommand.searchItemDefinitions){
                    if(searchDefinition.id.equalsIgnoreCase(initialSearchEntry.getKey())){
                        generalDefinition = searchDefinition;
                        break;
                    }
                }
                SpecificSearchItemDefinition initialSearchDefinition = SearchItemDefinitionFactory.getDefinition(generalDefinition);
                if(initialSearchDefinition != null) {
                    FilterChange initialFilterChange = initialSearchDefinition.getFilterChange(initialSearchEntry.getValue());
                    applyFilterChange(initialFilterChange);
                }
            }
            // Captured here so that the very first load in this method already carries the initial
            // search filter.
            mFilter_CurrentAdditionalFilter  = mSearchHandler.getFilterText();
        }

        // Called after the initial filters and sorting, so restored values replace them.
        loadState(savedInstanceState);

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        // With no layout variants, or a mode/orientation pair getLayoutManager does not recognise,
        // setup stops here: nothing is loaded and setupFinished never runs.
        if (layoutManager == null) return;
        mRecyclerView.setLayoutManager(layoutManager);

        if (mQueryListener != null) {
            mQueryListener.onQueryStarted();
        }
        // The 20L argument goes to the loader with the query; onAdapterReachedTheMiddle later asks
        // the loader to requery without a limit when the connection reports one was applied.
        mListLoader.loadData(getCurrentFilteredQuery(), 20L, new ListDataLoader.ListDataLoadListener() {
            @Override
            public void onDataLoaded(DBCursorConnection connection, boolean totalyReloadCursor) {
                // The new connection replaces and closes the old one even when it is null.
                updateCursorConnection(connection);
                if (connection != null && connection.getCursor() != null) {
                    // The adapter is only built or updated when the connection actually holds a
                    // cursor.
                    cursorInitialized(connection.getCursor());
                    reportQueryExecuted(connection.getCursor());
                }

                if(setupFinished != null)
                    setupFinished.run();
            }

            @Override
            public void onDataError(Throwable error) {
                ErrorReporter.reportError(error);
                if (mQueryListener != null)
                    mQueryListener.onQueryExecuted(-1);
            }
        });
    }

    /**
     * Does nothing if the layout file cannot be read. With an existing adapter it only swaps the
     * cursor and fires onAdapterReady, which setLayout relies on. Otherwise it builds the store
     * and an adapter class chosen by selection mode and wires them to this handler.
     */
    private void cursorInitialized(Cursor hardwiredCursor) {
        CustomViewDefinitionParser parser = createLayoutParser();
        if (parser == null) return;

        if (mAdapter != null) {
            mAdapter.updateCursor(hardwiredCursor, false);
            triggerAdapterReady();
            return;
        }

        Store store;
        // storeType "order" gives an OrderStore, anything else a plain Store; both are keyed on
        // the command's key column.
        if (mListCommand.storeType.equals("order"))
            store = new OrderStore(mListCommand.keyColumn);
        else
            store = new Store(mListCommand.keyColumn);

        // Rows of a non-empty memory cursor are copied into the store only if it holds no stored
        // items yet.
        if (hardwiredCursor instanceof MemoryCursor && hardwiredCursor.getCount() > 0) {
            if (store.getStoredItems(true).size() == 0)
                store.addItemsFromCursor(((MemoryCursor) hardwiredCursor).getRows());
        }

        // 0: no selection, 2: multiple selection, otherwise single selection
        if (mListCommand.selectionMode == ListCommand.DRILL_DOWN)
            mAdapter = new CustomViewAdapter(mContext, hardwiredCursor, parser.getLayouts(),
                    store, this, enableDrag, mListCommand.qtyColumn);
        else if (mListCommand.selectionMode == ListCommand.MULTI_SELECTION)
            mAdapter = new MultiSelectAdapter(mContext, hardwiredCursor, parser.getLayouts(),
                    store, this, enableDrag, mListCommand.qtyColumn);
        else
            mAdapter = new SingleSelectAdapter(mContext, hardwiredCursor, parser.getLayouts(),
                    store, this, enableDrag, mListCommand.qtyColumn);
        // Wiring happens before setAdapter. The store's data-change listener is what turns store
        // edits into DataChangedListener events, and the loader needs the adapter for its later
        // reloads.
        mAdapter.addSelectionListener(this);
        mAdapter.setCursorConnection(mCurrentConnection);
        mAdapter.setScrollListener(this);
        mAdapter.getStore().addDataChangedListener(this);
        mListLoader.setAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        // Matches the snap behaviour to the current variant now that the adapter is attached.
        updateSnapHelper();

        // The touch helper is what onStartDrag forwards to, so dragging only works when the
        // handler was built with dragging enabled.
        if (enableDrag) {
            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
        // Fired on both the new-adapter path and the cursor-swap path above.
        triggerAdapterReady();
    }

    /**
     * Reads the current variant's config file, substitutes the variant's parameters into it with
     * DataBindingResolver, and parses the result. Returns null when the file content is null, and
     * callers then leave layouts unchanged.
     */
    private CustomViewDefinitionParser createLayoutParser() {
        CustomViewDefinitionParser parser = new CustomViewDefinitionParser();
        LayoutVariant currentVariant = mListCommand.layouts.get(currentLayoutIndex);
        String layoutDefinitionContents = FileUtils.readConfigFile(currentVariant.filePath);
        if (layoutDefinitionContents == null) return null;
        layoutDefinitionContents = DataBindingResolver.resolveParameters(layoutDefinitionContents, currentVariant.getParamsRow());
        parser.parse(layoutDefinitionContents);
        return parser;
    }

    /**
     * Prefers the row count of the current connection's open cursor and reports 0 when there is no
     * usable connection. If counting throws, it falls back to the count of the cursor passed in,
     * and a second failure is only printed.
     */
    private void reportQueryExecuted(Cursor hardwiredCursor) {
        try {
            if (mQueryListener != null && mCurrentConnection != null && mCurrentConnection.getCursor() != null && !mCurrentConnection.getCursor().isClosed())
                mQueryListener.onQueryExecuted(mCurrentConnection.getCursor().getCount());
            else if (mQueryListener != null)
                mQueryListener.onQueryExecuted(0);
        } catch (Exception e) {
            try {
                mQueryListener.onQueryExecuted(hardwiredCursor.getCount());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The creator is picked on every call from mUseMemoryCursor. A connection whose cursor is null
     * or already closed is closed and null is returned, and so is null for any exception, after it
     * is reported.
     */
    DBCursorConnection createCursor(QueryParts query) {
        try {
            mCursorCreator = CursorCreatorFactory.getCreator(mUseMemoryCursor);
            DBCursorConnection connection = mCursorCreator.createCursor(query, mListCommand.keyColumn);
            if (connection != null && (connection.getCursor() == null || connection.getCursor().isClosed())) {
                connection.close();
                return null;
            }
            return connection;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportError(ex);
        }
        return null;
    }

    /**
     * Only updates the search handler's state; no query runs. setupAsync uses this to stack
     * initial filters before the first load.
     */
    void applyFilterChange(FilterChange change) {
        mSearchHandler.applyChange(change);
    }

    /**
     * Listeners get the full combined filter text before the reload is started; sorting stays as
     * it is, and the stored filter text is updated once the load has been handed to the loader.
     */
    void onFilterChanged(FilterChange change) {
        try {
            applyFilterChange(change);
            String newFilter = mSearchHandler.getFilterText();
            triggerOnFilterChanged(newFilter);
            applyFilterToCursor(newFilter, mFilter_CurrentSorting);
            mFilter_CurrentAdditionalFilter = newFilter;
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    /*
     * Triggers the event that filters must be updated, supplying the current complete filter
     */
    private void triggerOnFilterChanged(String query) {
        for (FiltersChangedListener listener : mFilterListeners)
            listener.onFilterChanged(query);
    }

    /*
     *Triggers the event that the data held by this handler changed, after a change in the store
     */
    private void triggerOnDataChanged() {
        for (DataChangedListener listener : mDataListeners)
            listener.onDataChanged();
    }

    /**
     * Update the order filter.
     */
    @SuppressWarnings("UnusedReturnValue")
    public String onSortingChanged(String newOrdering) {
        // The sorting handler turns the chosen column into a full ORDER BY statement, which is
        // reloaded with the unchanged filter. Returns that statement, or null after reporting an
        // exception.
        try {
            mSortingHandler.sortByColumn(newOrdering);
            String newSorting = mSortingHandler.getStatement();
            applyFilterToCursor(mFilter_CurrentAdditionalFilter, newSorting);
            mFilter_CurrentSorting = newSorting;
            return newSorting;
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
        return null;
    }

    /**
     * Resetting the middle flag before the load lets paging trigger again for the new result set.
     */
    private void applyFilterToCursor(final String newFilter, String newSorting) {
        if (mQueryListener != null) mQueryListener.onQueryStarted();
        QueryParts query = getFilteredQuery(newFilter, newSorting);

        if (mAdapter != null) mAdapter.resetReachedMiddle();

        mListLoader.loadData(query, 20L, new ListDataLoader.ListDataLoadListener() {
            @Override
            public void onDataLoaded(DBCursorConnection connection, boolean totalyReloadCursor) {
                // The connection is stored before the adapter exists, so cursorInitialized below
                // can hand it to a new adapter.
                updateCursorConnection(connection);

                // The first filter applied before setup finished can arrive with no adapter. A
                // null connection is skipped here.
                if (mAdapter == null && connection != null)
                    cursorInitialized(connection.getCursor());

                if (connection != null && connection.getCursor() != null && mAdapter != null) {
                    // The second argument is the inverse of totalyReloadCursor.
                    mAdapter.updateCursor(connection.getCursor(), !totalyReloadCursor);
                    // Records which filter text the shown result was loaded for.
                    mAdapter.setLastFilter(newFilter);
                }

                if (connection != null && connection.getCursor() != null) {
                    reportQueryExecuted(connection.getCursor());
                }
            }

            @Override
            public void onDataError(Throwable error) {
                ErrorReporter.reportError(error);
                if (mQueryListener != null) mQueryListener.onQueryExecuted(-1);
            }
        });
    }

    QueryParts getCurrentFilteredQuery() {
        return getFilteredQuery(mFilter_CurrentAdditionalFilter, mFilter_CurrentSorting);
    }

    /**
     * Return the current additional filter.
     */
    public String getAdditionalFilter() {
        return mFilter_CurrentAdditionalFilter;
    }

    /**
     * Works on a copy of the command's query. An empty filter or sorting keeps the copy's own
     * value; for example, filter "" with sorting "Name DESC" keeps the command's additionalFilter
     * and sets orderBy to "Name DESC".
     */
    private QueryParts getFilteredQuery(String newFilter, String newSorting) {
        QueryParts query = mListCommand.query.copy();

        if (!TextUtils.isEmpty(newFilter))
            query.additionalFilter = newFilter;

        if (!TextUtils.isEmpty(newSorting))
            query.orderBy = newSorting;

        return query;
    }

    /**
     * Reloads with the current filter and sorting and no completion callback.
     */
    private void refresh() {
        refresh(getCurrentFilteredQuery(), null);
    }

    /**
     * For memory-cursor lists this only redraws; no query runs and refreshFinished is not called.
     * Otherwise it re-reads the layout file when the adapter is attached, then loads without the
     * 20L argument used elsewhere. refreshFinished runs after any successful load, even with no
     * adapter, but not on a load error.
     */
    void refresh(QueryParts query, final Runnable refreshFinished) {
        try {
            if (mCursorCreator != null && mCursorCreator instanceof MemoryCursorCreator) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                return;
            }

            if (mAdapter != null) {
                mAdapter.resetReachedMiddle();

                CustomViewDefinitionParser parser = createLayoutParser();
                if (parser != null && mAdapter.getRecyclerView() != null) {
                    mAdapter.setLayouts(parser.getLayouts());
                }
            }
            if (mQueryListener != null)
                mQueryListener.onQueryStarted();
            mListLoader.loadData(query, new ListDataLoader.ListDataLoadListener() {
                @Override
                public void onDataLoaded(DBCursorConnection connection, boolean totalyReloadCursor) {
                    updateCursorConnection(connection);
                    if (mAdapter != null && connection != null && connection.getCursor() != null) {
                        mAdapter.updateCursor(connection.getCursor(), !totalyReloadCursor);
                        reportQueryExecuted(connection.getCursor());
                        // Clearing the recycled view pool stops views built with the previous
                        // layouts from being reused for the new cursor.
                        mAdapter.getRecyclerView().getRecycledViewPool().clear();
                    }

                    if (refreshFinished != null)
                        refreshFinished.run();
                }

                @Override
                public void onDataError(Throwable error) {
                    ErrorReporter.reportError(error);
                    if (mQueryListener != null) mQueryListener.onQueryExecuted(-1);
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }


    /**
     * Any cursor taken from the previous connection must not be used after this, because that
     * connection is closed here.
     */
    private void updateCursorConnection(DBCursorConnection connection) {
        if (mCurrentConnection != null) {
            mCurrentConnection.close();
        }
        mCurrentConnection = connection;
        if (mAdapter != null) {
            mAdapter.setCursorConnection(connection);
        }
    }

    /**
     * Switch to the next available layout variant
     */
    void toggleLayout() {
        // Wraps through setLayout; with three variants, index 2 becomes 3 and then 0.
        setLayout(currentLayoutIndex + 1);
    }

    /**
     * Set a layout variant by index
     */
    void setLayout(int layoutIndex) {
        // Only indexes at or past the list size wrap to 0; the index is not otherwise
        // range-checked.
        currentLayoutIndex = layoutIndex;
        if (currentLayoutIndex >= mListCommand.layouts.size()) {
            currentLayoutIndex = 0;
        }

        // The snap helper is switched before the layout manager, so a horizontal variant snaps one
        // page at a time as soon as it is shown.
        updateSnapHelper();

        try {
            CustomViewDefinitionParser parser = createLayoutParser();
            if (parser != null) {
                mAdapter.setLayouts(parser.getLayouts());
            }

            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            if (layoutManager == null) return;
            mRecyclerView.setLayoutManager(layoutManager);

            // With an adapter present this only swaps in the same cursor and fires onAdapterReady;
            // clearing the pool and the full notify then rebuild every view with the new layouts.
            cursorInitialized(mAdapter.getCurrentCursor());
            mRecyclerView.getRecycledViewPool().clear();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode is compared case-sensitively and the orientation case-insensitively. "rows" gives a
     * LinearLayoutManager, and "grid" gives a GridLayoutManager with variant.columns spans. Any
     * other pair returns null, which stops setup and layout switches.
     */
    private RecyclerView.LayoutManager getLayoutManager() {
        if (mListCommand.layouts == null || mListCommand.layouts.size() == 0) return null;

        LayoutVariant variant = mListCommand.layouts.get(currentLayoutIndex);
        if (variant == null) return null;

        if (variant.mode.equals("rows")) {
            if (variant.orientation.equalsIgnoreCase("vertical"))
                return new LinearLayoutManager(mContext);
            if (variant.orientation.equalsIgnoreCase("horizontal"))
                return new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        } else if (variant.mode.equals("grid")) {
            if (variant.orientation.equalsIgnoreCase("vertical"))
                return new GridLayoutManager(mContext, variant.columns);
            if (variant.orientation.equalsIgnoreCase("horizontal"))
                return new GridLayoutManager(mContext, variant.columns, GridLayoutManager.HORIZONTAL, false);
        }

        return null;
    }

    /**
     * Any list that is not drill-down needs a key column for its Store. The problem is reported
     * through ErrorReporter with a localized message rather than thrown.
     */
    private void checkListCommandForErrors() {
        if (mListCommand.selectionMode != ListCommand.DRILL_DOWN
                && StringExtKt.isNullOrBlank(mListCommand.keyColumn)) {
            ErrorReporter.reportError(new Exception(Localization.INSTANCE.translate("Η λίστα με λειτουργία '%s' απαιτεί να έχει οριστεί το attribute 'key' στο στοιχείο query", mListCommand.selectionMode + "")));
        }
    }

    public CustomViewAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The items listener is always notified. The command in onSelectCommand runs for drill-down
     * and single-select adapters, but not when multi-selection is active.
     */
    @Override
    public void onItemSelected(CursorRow row, String context, String viewId) {
        notifyItemSelectionChanges(row, true);
        if (!(mAdapter instanceof MultiSelectAdapter))
            executeDrillDownCommand(row);
    }

    /**
     * The shared onSelectCommand is copied before its variables are resolved against the row, so
     * the next row starts from the unresolved template. Three command names are handled here; any
     * other goes to the default branch.
     */
    private void executeDrillDownCommand(CursorRow row) {
        if (mListCommand.onSelectCommand != null
                && !StringExtKt.isNullOrBlank(mListCommand.onSelectCommand.command)) {

            final ContextAction contextAction = this.mListCommand.onSelectCommand.copy();
            contextAction.resolveVariables(row);

            switch (contextAction.command) {
                case "SELECT_ON_CATEG_TREE":
                    if (mTreeItemsInListListener != null) {
                        mTreeItemsInListListener.treeItemInListClicked(row);
                    }
                    break;
                case "SHOW_ATTACHMENT":
                    // The file comes from the row's "filepath" column, and the MIME type comes
                    // from the extension of its "name" column. Nothing is opened when the file
                    // cannot be read.
                    final File file = new File(row.getString("filepath"));
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(row.getString("name"));
                    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    final Uri uri = FileProvider.getUriForFile(mContext, "gr.dorbeno.sfa.provider", file);
                    if (file.canRead()) {
                        intent.setDataAndType(uri, mimeType);
                        intent.setType(mimeType);
                        intent.setData(uri);
                        // NEW_TASK lets startActivity work when mContext is not an Activity, and
                        // the read grant lets the receiving app open the content URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            SFA.showToast(Localization.INSTANCE.translate("Δεν υπάρχει χειριστής για αυτόν τον τύπο αρχείου"), Toast.LENGTH_LONG);
                        }
                    }
                    break;
                case "SHOW_OTHER_ITEM":
                    Intent otherItemIntent = new Intent(mContext, NewOtherItemActivity.class);
                    otherItemIntent.putExtra("otherItemId", row.getString("OtherItemId"));
                    mContext.startActivity(otherItemIntent);
                    break;
                default:
                    // With "show-on-top", the command is built by CommandFactory and pushed to
                    // listeners as a new CustomListFragment for this row, but only when it is a
                    // ListCommand; other command types are dropped. Without it, the command is
                    // executed on the current activity.
                    boolean hasShowOnTop = StringExtKt.getBool(contextAction.getParamValue("show-on-top"));
                    if (hasShowOnTop) {
                        try {
                            AppCommand command = CommandFactory.createCommand(contextAction.command, contextAction.params);
                            if (command instanceof ListCommand) {
                                ListCommand listCommand = (ListCommand) command;
                                Fragment newFragment = CustomListFragment.newInstance(listCommand, row,false);
                                triggerPushFragment(newFragment);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        CommandExecutor.executeCommand(SFA.getActivity(), contextAction, row);
                    }
                    break;
            }
        }
    }

    private void notifyItemSelectionChanges(CursorRow row, boolean selection) {
        if (mItemsListener != null)
            mItemsListener.onItemSelection(row, selection);
    }

    @Override
    public void onItemDeselected(CursorRow row, String context, String viewId) {
        notifyItemSelectionChanges(row, false);
    }

    /**
     * A long press can first switch the list into multi-selection, then always shows the context
     * bubble for the pressed row.
     */
    @Override
    public void onItemLongPressed(CursorRow row, PointF location, String context, String viewId) {
        checkLongPressTriggersSelectionMode(row);
        checkShowContextActions(row);
    }

    /**
     * Only actions whose commandType is "context" are considered. Each is copied and resolved
     * against the row, so visibility can depend on row values. The popup is shown even if no
     * action was added.
     */
    private void checkShowContextActions(CursorRow row) {

        BubbleActions popup = BubbleActions.on(mRecyclerView);
        ArrayList<ContextAction> actions = mListCommand.getActions();
        for (ContextAction contextAction : actions) {
            final ContextAction action = contextAction.copy();
            if ("context".equalsIgnoreCase(action.commandType)) {
                action.resolveVariables(row);
                if (action.visible)
                    popup.addAction(action.title, IconUtils.getIconFromName(mRecyclerView.getContext(), action.icon),
                            () -> {
                                executeBubbleAction(action, row);
                            });

            }

        }
        popup.show();
    }

    /**
     * Applies only when multiSelectOnLongPress is set and a drill-down list is not already in
     * multi-selection. The adapter is replaced by its multi-select version, the cancel
     * notification is shown, and the pressed row is selected.
     */
    private void checkLongPressTriggersSelectionMode(CursorRow row) {
        if (!mListCommand.multiSelectOnLongPress) return;

        if (mListCommand.selectionMode == ListCommand.DRILL_DOWN && !mMultiSelectionModeActivated) {
            mMultiSelectionModeActivated = true;
            mAdapter = mAdapter.createMultiSelectVersion();
            mAdapter.addSelectionListener(this);
            mRecyclerView.setAdapter(mAdapter);
            showNotif();
            mAdapter.selectItem(row.getPosition(), true);
            if (mMultiSelectionModeListener != null) {
                mMultiSelectionModeListener.onMultiSelectionModeChanged(true);
            }
        }
    }

    /**
     * The notification's action undoes the long-press switch: it clears the selected items, goes
     * back to a drill-down adapter, re-registers this handler on it and its store, and resets the
     * flag. mContext must be a BaseActivity for show.
     */
    @SuppressWarnings("deprecation")
    private void showNotif() {
        ScreenNotification notif = new ScreenNotification(mContext);
        notif.setActionListener(s -> {
            //deactivate multiselection
            mAdapter.getStore().clearSelectedItems();
            mAdapter = mAdapter.createDrillDownVersion();
            mAdapter.addSelectionListener(CustomListHandler.this);
            mAdapter.getStore().addDataChangedListener(CustomListHandler.this);
            mRecyclerView.setAdapter(mAdapter);
            mMultiSelectionModeActivated = false;
            if (mMultiSelectionModeListener != null) {
                mMultiSelectionModeListener.onMultiSelectionModeChanged(false);
            }
            s.dismiss();
        });
        notif.setText(!TextUtils.isEmpty(mListCommand.multiSelectMessage)? mListCommand.multiSelectMessage : "multiple selection");
        notif.setIcon(R.drawable.ic_cancel);
        notif.show((BaseActivity) mContext);
    }

    /**
     * A VMBaseActivity handles the action by its actionName; any other activity runs it through
     * CommandExecutor, and with no activity nothing happens.
     */
    private void executeBubbleAction(ContextAction action, CursorRow clickedRow) {
        AppCompatActivity activity = ContextExtKt.getActivity(mContext);

        if (activity instanceof VMBaseActivity) {
            VMBaseActivity vmBaseActivity = (VMBaseActivity) activity;
            vmBaseActivity.executeMenuAction(action.actionName, clickedRow);
        }else if (activity != null)
            CommandExecutor.executeCommand(activity, action, clickedRow);
    }

    /**
     * Only takes effect once an adapter exists; restore info given before setup has created one is
     * ignored.
     */
    void restore(@Nullable ListHandlerRestoreInfo restoreInfo) {
        if (mAdapter != null && restoreInfo != null && restoreInfo.store != null)
            mAdapter.setStore(restoreInfo.store);
    }

    private void setUseMemoryCursor(boolean use) {
        mUseMemoryCursor = use;
    }

    Cursor getCurrentCursor() {
        return mCurrentConnection != null ? mCurrentConnection.getCursor() : null;
    }

    void setQueryExecutionListener(QueryExecutionListener listener) {
        mQueryListener = listener;
    }

    void setTreeItemsInListListener(TreeItemsInListListener treeItemsInListListener) {
        mTreeItemsInListListener = treeItemsInListListener;
    }

    void setItemsListener(ItemsListener listener) {
        mItemsListener = listener;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null)
            mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The count comes from the adapter's current item count. Above the limit, a dialog offers to
     * refine the filter or cancel and nothing is stored. Otherwise rows are stored with a picked
     * quantity, or with -1 meaning each row's own quantity.
     */
    public void storeAllItems(final FragmentManager manager, final int limit, boolean showQtyPicker, final SelectAllItemListener listener) {
        int total = mAdapter.getItemCount();
        if (total > limit) {
            String message = Localization.INSTANCE.translate("Πολλές εγγραφές. Ο μέγιστος αριθμός εγγραφών που επιτρέπεται είναι %s", limit + "");
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(Localization.INSTANCE.translate("Φίλτρο"), (dialog, which) -> {
                        if (listener != null)
                            listener.onRefineNeeded();
                    })
                    .setNegativeButton(Localization.INSTANCE.translate("Ακύρωση"), (dialog, which) -> {
                        if (listener != null)
                            listener.onAbort();
                    })
                    .create()
                    .show();
            return;
        }

        if (showQtyPicker)
            showSelectAllQtyPicker(manager, limit, listener, total);
        else
            applySelectAll(-1, total, limit, listener);
    }

    /**
     * The picker starts at 1, and the picked number is narrowed to float before all rows are
     * stored.
     */
    private void showSelectAllQtyPicker(FragmentManager manager, int limit, SelectAllItemListener listener, int total) {
        NumberPickerFragment.getInstance(1D, "Select quantity")
                .setOnNumberPickedListener(number -> {
                    float quantity = (float) number;
                    try {
                        applySelectAll(quantity, total, limit, listener);
                    } catch (Exception ex) {
                        ErrorReporter.reportError(ex);
                    }
                })
                .show(manager);
    }

    /**
     * Requires qtyColumn. Store change events are switched off for the bulk write and switched on
     * again in finally, so an exception part-way cannot leave them off. At most min(total, limit)
     * rows are put in the store.
     */
    private void applySelectAll(float quantity, int total, int limit, final SelectAllItemListener listener) {
        if (TextUtils.isEmpty(mListCommand.qtyColumn)) {
            ErrorReporter.reportError("Param qty-column is missing");
            return;
        }

        Store store = mAdapter.getStore();
        store.disableChangeEvents();
        int itemsToStore = Math.min(total, limit);

        try {
        for (int irow = 0; irow < itemsToStore; irow++) {
            StoreItem si = mAdapter.putItemInStore(irow);
            StoreItemData row = si.getData();
            if (StringExtKt.getBool(row.getString("not_selectable"))) {
                // putItemInStore has already added the row, so a not_selectable row is deleted
                // again.
                store.deleteItem(row);
            } else {
                float itemQuantity = quantity;
                // A quantity of -1 means no picker was shown, so each row's own QuantityUnit1
                // value is used as the quantity. If the row lacks that column, 1 is written to
                // qtyColumn, as the picker would start.
                if (itemQuantity == -1 && row.contains("QuantityUnit1")) {
                    itemQuantity = row.getFloat("QuantityUnit1");
                    store.selectItem(row);

                    // A zero quantity in unit is replaced by a quantity of 1
                    if (itemQuantity == 0) {
                        itemQuantity = 1;
                        store.setQuantity(row, 1F);
                        store.change(row, "QuantityUnit1", 1);
                    }

                }
                // A picked quantity is used as is; the -1 marker without a QuantityUnit1 column
                // becomes 1.
                if (itemQuantity == -1)
                    itemQuantity = 1;

                store.selectItem(row);

                // Change events stay off for all but the last two rows so the bulk selection does
                // not fire one event per row. Turning them back on before the final store.change
                // calls means listeners are notified at least once. For example, with 10 rows
                // events come back on at irow 8 and stay on for irow 9. If those last rows are all
                // not_selectable, events are re-enabled once the loop ends.
                if (irow > itemsToStore - 3)
                    store.enableChangeEvents();

                store.change(si, mListCommand.qtyColumn, itemQuantity);
            }
        }
        } finally {
            store.enableChangeEvents();
        }

        // A single redraw and completion callback follow the whole bulk write.
        mAdapter.notifyDataSetChanged();
        if (listener != null)
            listener.onItemsStored();
    }

    /**
     * Empties the store and redraws, so every row shows as unselected; this needs the adapter
     * built by setup.
     */
    public void clearStore() {
        mAdapter.getStore().clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Duplicates are ignored here, unlike the filter and data listener lists, which accept the
     * same listener twice.
     */
    void addListener(CustomListHandlerListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    private void triggerAdapterReady() {
        for (CustomListHandlerListener listener : mListeners)
            listener.onAdapterReady();
    }

    private void triggerPushFragment(Fragment newFragment) {
        for (CustomListHandlerListener listener : mListeners)
            listener.onPushListFragment(newFragment);
    }

    public void addFilterListener(FiltersChangedListener listener) {
        mFilterListeners.add(listener);
    }

    void removeFilterListener(FiltersChangedListener listener) {
        mFilterListeners.remove(listener);
    }

    void addDataChangedListener(DataChangedListener listener) {
        mDataListeners.add(listener);
    }

    void removeDataChangedListener(DataChangedListener listener) {
        mDataListeners.remove(listener);
    }

    @Override
    public void onDataChanged(ChangeType changeType, StoreItemData item) {
        triggerOnDataChanged();
    }

    @Override
    public void onDataCleared() {
        triggerOnDataChanged();
    }

    @Override
    public void onNoSelection() {
    }

    void setMultiSelectionModeListener(MultiSelectionModeListener listener) {
        mMultiSelectionModeListener = listener;
    }

    /**
     * Only filter text and sorting are captured; the layout index and selections are not part of
     * this state.
     */
    public CustomListHandlerState getState() {
        CustomListHandlerState state = new CustomListHandlerState();
        state.filter = mFilter_CurrentAdditionalFilter;
        state.sorting = mFilter_CurrentSorting;

        return state;
    }

    /**
     * A missing key or null parcelable leaves the current filter and sorting untouched.
     */
    private void loadState(Bundle savedState) {
        if (savedState != null && savedState.containsKey(STATE)) {
            CustomListHandlerState state = savedState.getParcelable(STATE);
            if (state != null) {
                mFilter_CurrentAdditionalFilter = state.filter;
                mFilter_CurrentSorting = state.sorting;
            }
        }
    }

    /**
     * Reports unchanged when there is no adapter or store yet.
     */
    public boolean isChanged() {
        if (mAdapter == null) return false;

        Store store = mAdapter.getStore();
        if (store == null) return false;

        return store.isChanged();
    }

    public void setSaved() {
        if (mAdapter == null) return;

        Store store = mAdapter.getStore();
        if (store == null) return;

        store.setSaved();
    }

    /**
     * Closes the current cursor connection; the field is not cleared.
     */
    void closeDB() {
        if (mCurrentConnection != null) {
            mCurrentConnection.close();
        }
    }

    @Override
    public void onAdapterReachedTheMiddle() {
        DBCursorConnection currentCursorConnection = mAdapter.getCurrentCursorConnection();
        if(currentCursorConnection != null && currentCursorConnection.isLimitApplied()) {
            if (mQueryListener != null) mQueryListener.onQueryStarted();
            mListLoader.requeryWithoutLimit();
        }
    }

    public ListCommand getListCommand() {
        return mListCommand;
    }

    public interface TreeItemsInListListener {
        void treeItemInListClicked(CursorRow row);
    }

    public interface FiltersChangedListener {
        void onFilterChanged(String filter);
    }

    public interface DataChangedListener {
        void onDataChanged();
    }

    public interface ItemsListener {
        void onItemSelection(CursorRow row, boolean selection);
    }

    /**
     * onItemsStored follows a completed bulk store; onRefineNeeded and onAbort come from the
     * over-limit dialog's two buttons.
     */
    public interface SelectAllItemListener {
        void onItemsStored();
        void onRefineNeeded();
        void onAbort();
    }

    public interface MultiSelectionModeListener {
        void onMultiSelectionModeChanged(boolean active);
    }

    public interface CustomListHandlerListener{
        void onAdapterReady();
        void onPushListFragment(Fragment newFragment);
    }

    /**
     * onQueryExecuted receives the row count, 0 when no usable cursor exists, or -1 after a load
     * error.
     */
    public interface QueryExecutionListener {
        void onQueryStarted();

        void onQueryExecuted(int count);
    }

    /**
     * Attaching to null detaches the pager snap helper, so vertical variants scroll freely while
     * horizontal ones snap item by item.
     */
    private void updateSnapHelper() {
        LayoutVariant variant = mListCommand.layouts.get(currentLayoutIndex);
        if(variant.orientation.equalsIgnoreCase("horizontal"))
            mSnapHelper.attachToRecyclerView(mRecyclerView);
        else
            mSnapHelper.attachToRecyclerView(null);
    }
}
