/*
 * Shows a document's item rows as a RecyclerView built from a ListCommand. The command's query is
 * run and its rows fill a CursorTree keyed by a Store's key. A DocumentListAdapter renders them
 * with layouts read from config files, after placeholders are filled from the command's
 * parameters. onCreateView reads the arguments first, then sets up the empty-list info, the list,
 * the header, the layout FAB menu and fast input, in that order. The Store comes from a
 * StoreCreator that must be set before the list is built; otherwise no adapter exists. Callers can
 * later switch layout variants and hidden columns, toggle multi-select and read-only mode, and set
 * bottom padding.
 */
package gr.dorbeno.sfa.screens.document.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard.OverlayKeyboardCaller;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.list.CustomListHandler;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariantParameter;
import gr.dorbeno.sfa.ui.lists.noitems.NoItemsInListInfo;
import gr.dorbeno.sfa.ui.tree.customview_impl.CursorTree;
import gr.dorbeno.sfa.ui.tree.customview_impl.CustomViewProvider;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors.DefaultLayoutBehavior;
import gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors.MultiSelectLayoutBehavior;
import gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors.SingleSelectLayoutBehavior;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.CustomDataBrowser;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.files.FileUtils;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreCreator;

import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Implements QueryExecutionListener so that a finished query can toggle the empty-list info.
 */
public class DocumentListFragment extends BaseFragment implements CustomListHandler.QueryExecutionListener {
    /**
     * Bundle keys written by newInstance and read back in getParams and checkParamReadOnly.
     */
    private static final String PARAM_CONTEXTROW = "PARAM_CONTEXT_ROW"; //$NON-NLS-1$
    private static final String PARAM_LISTCOMMAND = "PARAM_LIST_COMMAND"; //$NON-NLS-1$
    private static final String PARAM_IS_READONLY = "PARAM_IS_READONLY"; //$NON-NLS-1$

    // UI
    private View mView;
    private NoItemsInListInfo mNoItemsInListInfo;
    /**
     * Set by setBottomMargin and applied as bottom padding of the list; zero until set.
     */
    private int mBottomPadding;
    private FloatingActionMenu fabMenu;

    // DATA
    private ListCommand mListCommand;
    /**
     * Rebuilt from the serialized map in the arguments, and used to resolve query bindings and
     * fill the header. It stays null when newInstance got no row.
     */
    private CursorRow mContextRow;
    private CustomLayoutView mHeaderView;
    /**
     * Built once by setupTree. It stays null if the query fails or no store is created.
     */
    private DocumentListAdapter mTreeAdapter;


    /**
     * Must be set before the list setup reads it in setupTree.
     */
    private StoreCreator mStoreCreator;

    public static DocumentListFragment newInstance(ListCommand listCommand, boolean isReadOnly) {
        // Delegates with no context row, so query bindings and the header get a null row.
        return newInstance(listCommand, null, isReadOnly);
    }

    public static DocumentListFragment newInstance(ListCommand listCommand, CursorRow contextRow, boolean isReadOnly) {
        DocumentListFragment fragment = new DocumentListFragment();

        Bundle args = new Bundle();
        args.putParcelable(PARAM_LISTCOMMAND, listCommand);
        if (contextRow != null) {
            // Only the row's data map goes into the bundle; getParams casts it back to a String
            // map and wraps it in a new CursorRow.
            args.putSerializable(PARAM_CONTEXTROW, contextRow.getData());
        }
        args.putBoolean(PARAM_IS_READONLY, isReadOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mTreeAdapter when the activity is recreated. A later
        // onCreateView then reuses that adapter and only gives it a new view provider.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_customlist, container, false);
        fabMenu = mView.findViewById(R.id.custom_list_fragment_fab);
        // Must run before setupComponents, which depends on mListCommand and mContextRow being
        // filled.
        getParams();
        setupComponents();
        return mView;
    }

    private void setupComponents() {
        // Without a list command, the inflated layout is returned with none of its parts set up.
        if (mListCommand == null) {
            return;
        }

        setupNoItemInfo();
        setupListHandler();
        // The header starts with layout variant 0 and no hidden columns.
        setupHeader(0, "");
        setupLayoutsFAB();
        setupFastInput();
    }

    private void getParams() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        if (args.containsKey(PARAM_LISTCOMMAND)) {
            mListCommand = args.getParcelable(PARAM_LISTCOMMAND);
        }

        if (args.containsKey(PARAM_CONTEXTROW)) {
            mContextRow = new CursorRow();
            // The stored values are Strings; they are copied into an Object-valued map for
            // CursorRow.put.
            HashMap<String, String> data = (HashMap<String, String>) args.getSerializable(PARAM_CONTEXTROW);
            mContextRow.put(new HashMap<String, Object>(data));
        }
    }

    private void setupListHandler() {
        // The work is split into onRunInBackground and onRunInUI. The UI step uses customListView
        // and mTreeAdapter as the first step left them.
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            RecyclerView customListView;

            @Override
            public void onRunInBackground() {
                customListView = mView.findViewById(R.id.custom_list_fragment_list);

                if (mListCommand == null) {
                    return;
                }

                if (mListCommand.query != null) {
                    // Bindings in the query are resolved against the context row before setupTree
                    // turns the query into SQL text.
                    mListCommand.query.resolveDataBindings(getContext(), new RowColumnBrowser(mContextRow));
                }

                // The first run builds the tree and the adapter. A retained adapter keeps its data
                // and only gets a new view provider for layout 0.
                if (mTreeAdapter == null) {
                    setupTree();
                } else {
                    CustomLayoutGroupDefinition layouts = getLayouts(0);
                    CustomViewProvider viewProvider = new CustomViewProvider(getContext(), mTreeAdapter, layouts);
                    mTreeAdapter.setViewHolderProvider(viewProvider);
                }
            }

            @Override
            public void onRunInUI() {
                // Offsets apply above and below every item, so neighbouring rows are two spacings
                // apart; for example, a spacing of 8 gives 16 pixels between rows.
                if (mListCommand != null && mListCommand.spacing > 0) {
                    customListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            outRect.top = mListCommand.spacing;
                            outRect.bottom = mListCommand.spacing;
                        }
                    });
                }
                customListView.setLayoutManager(new LinearLayoutManager(getContext()));
                // mTreeAdapter is still null here if setupTree returned early, and then the list
                // shows no rows.
                customListView.setAdapter(mTreeAdapter);
                customListView.setItemAnimator(null);
                applyBottomMarginToList(customListView);
                notifyReady();
            }
        });

        // Reached only with a non-null command, because setupComponents returns early otherwise.
        // It runs right after AsyncUtils.run returns.
        if (mListCommand.fastInputEnabled) {
            showOverlayKeyboard();
        }
    }

    /**
     * Runs the query, fills a tree keyed by the store's key and groups it if the command says so.
     * It then creates the adapter with layout 0 and applies the read-only flag, the selection
     * behaviour and a view provider.
     */
    private void setupTree() {
        Store store = null;

        MainDBHelper helper = new MainDBHelper(getContext());
        SQLiteDatabase readableDb = helper.getReadableDatabase();

        Cursor cursor;
        try {
            String queryStr = mListCommand.query.toString();

            cursor = readableDb.rawQuery(queryStr, null);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
            return;
        }

        if (mStoreCreator != null) {
            store = mStoreCreator.createStore();
        }

        // Without a store, the tree cannot be keyed, so no adapter is created.
        if (store == null) {
            ErrorReporter.reportError("StoreCreator didn't create a store or StoreCreator is null");
            return;
        }

        CursorTree tree = new CursorTree(store.getKey());
        if (cursor != null) {
            tree.fillFromCursor(cursor);
            cursor.close();
        }

        // Grouping is applied after all cursor rows are in the tree.
        if (mListCommand.groupingDefinition != null) {
            tree.groupBy(mListCommand.groupingDefinition);
        }

        readableDb.close();
        helper.close();

        // May be null if the layout file is missing or reading it fails; the value is passed on as
        // it is.
        CustomLayoutGroupDefinition layouts = getLayouts(0);
        mTreeAdapter = new DocumentListAdapter(this.getContext(), store, layouts);
        // Must come after the adapter is constructed, since it sets the flag on mTreeAdapter.
        checkParamReadOnly();

        mTreeAdapter.setSource(tree);
        setSelectionBehaviour(mListCommand.selectionMode);

        CustomViewProvider viewProvider = new CustomViewProvider(getContext(), mTreeAdapter, layouts);
        mTreeAdapter.setViewHolderProvider(viewProvider);
    }

    private void checkParamReadOnly() {
        // Defaults to false when the key is absent.
        boolean readOnly = this.getArguments().getBoolean(PARAM_IS_READONLY, false);
        mTreeAdapter.setReadOnly(readOnly);
    }

    /**
     * Swaps both the selection behaviour and the FAB menu: fab-type actions in multi-select,
     * layout variants otherwise. Requires mTreeAdapter to exist.
     */
    public void setMultiSelect(boolean isMultiSelect) {
        if (isMultiSelect) {
            setSelectionBehaviour(ListCommand.MULTI_SELECTION);
            setupMultiSelectFAB();
        } else {
            setSelectionBehaviour(ListCommand.SINGLE_SELECTION);
            setupLayoutsFAB();
        }
    }

    // selection mode 2 is multi select, anything else single select
    private void setSelectionBehaviour(int nSelectionMode) {
        DefaultLayoutBehavior layoutBehavior = nSelectionMode == ListCommand.MULTI_SELECTION ? new MultiSelectLayoutBehavior() : new SingleSelectLayoutBehavior();
        mTreeAdapter.setLayoutBehavior(layoutBehavior);
    }

    /**
     * Reads the variant's config file and replaces its placeholders with the command's parameters
     * and then the variant's own. The result is parsed into layout definitions. Returns null when
     * the file yields no text or any step throws, including an index past the end of layouts.
     */
    private CustomLayoutGroupDefinition getLayouts(int layoutIndex) {
        String parsedDataString;
        try {
            LayoutVariant variant = mListCommand.layouts.get(layoutIndex);
            String dataString = FileUtils.readConfigFile(variant.filePath);

            if (dataString == null) {
                return null;
            }

            CustomDataBrowser customDataBrowser = new CustomDataBrowser();
            for (CommandParameter param : mListCommand.commandParams) {
                // A passed value wins over the default; for example, a passed value of null with a
                // default of "5" gives "5".
                String value = param.passedValue == null ? param.defaultValue : param.passedValue;
                customDataBrowser.addValue(param.name, value);
            }
            for (LayoutVariantParameter param : variant.parameters) {
                customDataBrowser.addValue(param.name, param.value);
            }
            parsedDataString = DataBindingResolver.resolveParameters(dataString, customDataBrowser);

        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
            return null;
        }

        // Parse errors here are not caught by the try block above.
        CustomViewDefinitionParser parser = new CustomViewDefinitionParser();
        parser.parse(parsedDataString);
        return parser.getLayouts();
    }

    private void setupHeader(int layoutIndex, String visibleColumns) {
        // Returns quietly when there is no header variant at this index; for example, index 1 with
        // a single header variant.
        if (mListCommand == null || mListCommand.headerLayoutVariants == null || mListCommand.headerLayoutVariants.size() <= layoutIndex) {
            return;
        }

        FrameLayout container = mView.findViewById(R.id.custom_list_fragment_header_layout);

        CustomLayoutViewLoader customLayoutViewLoader = new CustomLayoutViewLoader(getContext());
        mHeaderView = customLayoutViewLoader.createView(mListCommand.headerLayoutVariants.get(layoutIndex).filePath,
                mContextRow);

        if (mHeaderView == null) {
            return;
        }

        // Widgets are hidden before the view is added and filled with data.
        hideLayoutHeaderColumns(visibleColumns);

        // Replaces any header shown for a previous layout variant.
        container.removeAllViews();
        container.addView(mHeaderView);
        customLayoutViewLoader.updateData(mHeaderView, mContextRow);
    }

    public DocumentListAdapter getAdapter() {
        return mTreeAdapter;
    }

    /**
     * Builds one button per layout variant only when there is more than one. In the code here, a
     * click only closes the menu.
     */
    private void setupLayoutsFAB() {
        fabMenu.removeAllMenuButtons();

        if (mListCommand.layouts.size() > 1) {
            for (LayoutVariant var : mListCommand.layouts) {
                FloatingActionButton button = ContextExtKt.createFab(getContext(), R.drawable.ic_layout_var, var.title);
                fabMenu.addMenuButton(button);
                button.setOnClickListener(view -> {
                    fabMenu.close(true);
                });
            }
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            fabMenu.removeAllMenuButtons();
            fabMenu.setVisibility(View.GONE);
        }
    }

    public void hideFABMenu() {
        fabMenu.setVisibility(View.GONE);
    }

    /**
     * columns is a comma-separated list of view ids to hide, applied to both the header and the
     * rows.
     */
    public void updateLayouts(int layoutIndex, String columns) {
        updateHeaderLayout(layoutIndex, columns);
        updateRowsLayout(layoutIndex, columns);
        notifyReady();
    }

    private void updateHeaderLayout(int layoutIndex, String columns) {
        setupHeader(layoutIndex, columns);
    }

    private void updateRowsLayout(int layoutIndex, String columns) {
        // When no layouts can be read, the current rows are left as they are.
        CustomLayoutGroupDefinition layoutDefinitions = getLayouts(layoutIndex);
        if (layoutDefinitions == null) {
            return;
        }
        CustomViewProvider viewProvider = new CustomViewProvider(getContext(), mTreeAdapter, layoutDefinitions);

        // Changes the layout definitions in place and returns the same provider.
        CustomViewProvider newViewProvider = hideLayoutRowColumns(viewProvider, columns);

        mTreeAdapter.setViewHolderProvider(newViewProvider);
        RecyclerView customListView = mView.findViewById(R.id.custom_list_fragment_list);
        // Setting the adapter again makes the list bind its rows through the new view provider.
        customListView.setAdapter(mTreeAdapter);
        customListView.setItemAnimator(null);
        applyBottomMarginToList(customListView);
    }

    /**
     * Given "Price,Qty", the list becomes ",Price,Qty,", so a widget with id Qty is hidden but one
     * with id Q is not.
     */
    private void hideLayoutHeaderColumns(String columns) {
        for (LayoutWidget widget : mHeaderView.getWidgets()) {
            // Commas are added at both ends so only whole ids match, as for the rows.
            if (("," + columns + ",").contains("," + widget.getDefinition().id + ",")) {
                widget.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks every row view whose id is in columns as invisible. It also hides the quantity buttons
     * when a QuantityUnit column is hidden. A null columns leaves all views unchanged.
     */
    private CustomViewProvider hideLayoutRowColumns(CustomViewProvider provider, String columns) {
        for (CustomLayoutDefinition layout : provider.getLayouts().getLayouts()) {
            for (CustomViewDefinition columnDefinition : layout.views) {
                String definitionId = columnDefinition.id;

                if (columns != null) {
                    if (("," + columns + ",").contains("," + definitionId + ",")) {
                        // visible is kept as the string "false", not as a boolean.
                        columnDefinition.visible = "false";
                    }
                    // The check matches any entry that starts with QuantityUnit; for example,
                    // "Price,QuantityUnitCode" hides both QuantityMinus and QuantityPlus.
                    if (("," + columns).contains(",QuantityUnit")) {
                        if ("QuantityMinus".equals(definitionId) || "QuantityPlus".equals(definitionId)) {
                            columnDefinition.visible = "false";
                        }
                    }
                }
            }
        }
        return provider;
    }

    private void setupMultiSelectFAB() {
        fabMenu.removeAllMenuButtons();
        // Keeps only the actions whose commandType is "fab", ignoring case.
        List<ContextAction> fabActions = CollectionsKt.filter(mListCommand.getActions(),
                (ContextAction contextAction) -> "fab".equalsIgnoreCase(contextAction
                        .commandType));
        if (!fabActions.isEmpty()) {
            for (ContextAction action : fabActions) {
                FloatingActionButton button = ContextExtKt.createFab(requireContext(),
                        action.icon,
                        action.title);
                button.setTag(action);
                fabMenu.addMenuButton(button);
                button.setOnClickListener(view->{
                    // The screen is null when the fragment is detached or hosted by another
                    // activity, and then the click does nothing.
                    DocumentScreen screen = getScreen();
                    if (screen != null) {
                        screen.executeContextAction(action);
                    }
                });
            }
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            fabMenu.removeAllMenuButtons();
            fabMenu.setVisibility(View.GONE);
        }
    }

    private void setupNoItemInfo() {
        TextView noItemText = mView.findViewById(R.id.custom_list_fragment_no_items_text);
        ImageView noItemImage = mView.findViewById(R.id.custom_list_fragment_no_items_image);
        mNoItemsInListInfo = new NoItemsInListInfo(getContext(), noItemText, noItemImage);
    }

    @Override
    public void onQueryStarted() {
        // do nothing yet
    }

    @Override
    public void onQueryExecuted(int count) {
        // The decision uses the adapter's item count, not the count argument.
        if (mNoItemsInListInfo != null) {
            updateNoItemUI();
        }
    }

    public void updateNoItemUI() {
        // Shows the info when no adapter exists or it has zero items. This needs setupNoItemInfo
        // to have run first.
        if (mTreeAdapter == null || mTreeAdapter.getItemCount() == 0) {
            mNoItemsInListInfo.show();
        } else {
            mNoItemsInListInfo.hide();
        }
    }

    /**
     * Refills the existing header from mContextRow; it does nothing when no header was created.
     */
    public void refreshHeader() {
        CustomLayoutViewLoader customLayoutViewLoader = new CustomLayoutViewLoader(getContext());
        if (mHeaderView != null) {
            customLayoutViewLoader.updateData(mHeaderView, mContextRow);
        }
    }

    private void setupFastInput() {
        // Fast input is on only when the command enables it.
        if (mListCommand != null && mListCommand.fastInputEnabled) {
            focusFirstKeyboardTarget();
        }
    }

    private void focusFirstKeyboardTarget() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showOverlayKeyboard() {
        OverlayKeyboardCaller.callKeyboard(getContext());
    }

    public void setReadOnly(boolean readOnly) {
        // Does nothing before the adapter exists. The initial flag comes from the arguments in
        // checkParamReadOnly.
        if (mTreeAdapter != null) {
            mTreeAdapter.setReadOnly(readOnly);
            mTreeAdapter.refresh();
        }
    }

    /**
     * Only reaches the adapter once it exists; calls made earlier have no effect.
     */
    public void setContext(Context context) {
        if (mTreeAdapter != null) {
            mTreeAdapter.setContext(context);
        }
    }

    public void setStoreCreator(StoreCreator storeCreator) {
        this.mStoreCreator = storeCreator;
    }

    /**
     * Only stored here; it takes effect the next time the list is set up in onRunInUI or
     * updateRowsLayout.
     */
    public void setBottomMargin(int bottomMargin) {
        mBottomPadding = bottomMargin;
    }

    private void applyBottomMarginToList(RecyclerView customListView) {
        if (customListView == null) {
            return;
        }

        customListView.setPadding(0, 0, 0, mBottomPadding);
        // With clipping off, rows can scroll into the padding, so the last row can move clear of
        // the bottom mBottomPadding pixels.
        customListView.setClipToPadding(false);
    }

    @Nullable
    private DocumentScreen getScreen() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        AppCompatActivity activity = ContextExtKt.getActivity(context);

        if (activity == null) {
            return null;
        }
        if (activity instanceof DocumentScreen) {
            return (DocumentScreen) activity;
        }
        return null;
    }

}
