/*
 * Shows the rows of a ListCommand query as a tree list, with an optional header filled from a
 * context row. newInstance packs the command, context row and read-only flag into arguments, and
 * onCreateView unpacks them before building the UI. A background task resolves the query bindings,
 * runs the query into a CursorTree and wraps it in a CustomViewsFlatTreeAdapter, using layouts
 * parsed from the first layout variant's config file. The UI step then attaches the adapter. The
 * instance is retained, so on later view creation the existing adapter is reused and only its view
 * provider is rebuilt. setStoreCreator must be called before the task reaches setupTree; otherwise
 * no adapter is created.
 */
package gr.dorbeno.sfa.screens.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard.OverlayKeyboardCaller;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariantParameter;
import gr.dorbeno.sfa.ui.lists.noitems.NoItemsInListInfo;
import gr.dorbeno.sfa.ui.tree.customview_impl.CursorTree;
import gr.dorbeno.sfa.ui.tree.customview_impl.CustomViewProvider;
import gr.dorbeno.sfa.ui.tree.customview_impl.CustomViewsFlatTreeAdapter;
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

/**
 * A Custom list Fragment that fetches data from the DB and displays them in a customizable
 * tree RecyclerView, with an optional header view above the list.
 */
public class CustomListFragmentWithTree extends BaseFragment implements CustomListHandler.QueryExecutionListener {

    /**
     * Argument keys shared by newInstance, getParams and checkParamReadOnly.
     */
    private static final String PARAM_LISTCOMMAND = "PARAM_LIST_COMMAND";
    private static final String PARAM_CONTEXTROW = "PARAM_CONTEXT_ROW";
    private static final String PARAM_IS_READONLY = "PARAM_IS_READONLY";
    /**
     * Created once in setupTree and kept when the view is recreated, because the instance is
     * retained.
     */
    private CustomViewsFlatTreeAdapter mTreeAdapter;
    /**
     * Rebuilt from the serialized data map; supplies the query bindings and the header data, and
     * may be null.
     */
    private CursorRow mContextRow;
    private ListCommand mListCommand;
    private CustomLayoutView mHeaderView;
    private NoItemsInListInfo mNoItemsInListInfo;
    /**
     * Required by setupTree; without it the error is reported and the list gets no adapter.
     */
    private StoreCreator mStoreCreator;
    /**
     * Set through setBottomMargin and applied as bottom padding when the list is attached.
     */
    private int mBottomPadding;
    private View mView;

    /**
     * Creates the fragment with the provided arguments.
     *
     * @param listCommand command to be used to display the list
     * @param isReadOnly  whether the list is read-only
     * @return the new fragment
     * @see #newInstance(ListCommand, CursorRow, boolean)
     */
    public static CustomListFragmentWithTree newInstance(ListCommand listCommand, boolean isReadOnly) {
        return CustomListFragmentWithTree.newInstance(listCommand, null, isReadOnly);
    }

    /**
     * Creates the fragment with the provided arguments.
     *
     * @param listCommand command to be used to display the list
     * @param contextRow  data round which other data will be fetched. May be null
     * @param isReadOnly  whether the list is read-only
     * @return the new fragment
     * @see #newInstance(ListCommand, boolean)
     */
    public static CustomListFragmentWithTree newInstance(ListCommand listCommand, CursorRow contextRow, boolean isReadOnly) {
        CustomListFragmentWithTree customListFragment = new CustomListFragmentWithTree();

        Bundle args = new Bundle();
        args.putParcelable(PARAM_LISTCOMMAND, listCommand);
        if (contextRow != null) {
            // Only the row's data map is stored; getParams wraps it in a new CursorRow. With a
            // null row the key is absent and mContextRow stays null.
            args.putSerializable(PARAM_CONTEXTROW, contextRow.getData());
        }
        args.putBoolean(PARAM_IS_READONLY,isReadOnly);

        customListFragment.setArguments(args);

        return customListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as mTreeAdapter across recreation, which setupListHandler relies on to
        // reuse the adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_customlist, container, false);
        // Must run before setupComponents, which reads mListCommand and mContextRow.
        getParams();
        setupComponents();
        return mView;
    }

    private void setupComponents() {
        // Without a command, the inflated layout is returned with nothing set up.
        if (mListCommand != null) {
            setupNoItemInfo();
            // Starts the background work; the header, FAB and fast-input steps run without waiting
            // for it.
            setupListHandler();
            setupHeader();
            setupLayoutsFAB();
            setupFastInput();
        }
    }

    private void getParams() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_LISTCOMMAND)) {
                mListCommand = args.getParcelable(PARAM_LISTCOMMAND);
            }
            if (args.containsKey(PARAM_CONTEXTROW)) {
                mContextRow = new CursorRow();
                // The cast assumes the stored value is the HashMap that newInstance serialized.
                HashMap<String, Object> contextData = (HashMap<String, Object>) args.getSerializable(PARAM_CONTEXTROW);
                mContextRow.put(contextData);
            }
        }
    }

    private void setupListHandler() {

        // onRunInBackground runs the query and builds or refreshes the adapter; onRunInUI attaches
        // the adapter to the RecyclerView.
        AsyncUtils.run(new AsyncUtils.AsyncListener() {

            // Carries the view found in the background step over to the UI step.
            RecyclerView customListView;

            @Override
            public void onRunInBackground() {
                customListView = mView.findViewById(R.id.custom_list_fragment_list);

                if (mListCommand == null) {
                    return;
                }
                if (mListCommand.query != null) {
                    // Resolves the bindings of the command's query from the context row before
                    // setupTree turns the query into SQL.
                    mListCommand.query.resolveDataBindings(getContext(), new RowColumnBrowser(mContextRow));
                }

                // On first creation the whole tree is built; with a retained adapter, only the
                // view provider is rebuilt for the current context and layouts, keeping the loaded
                // data.
                if (mTreeAdapter == null) {
                    setupTree();
                }
                else{
                     CustomLayoutGroupDefinition layouts = getLayouts();
                    CustomViewProvider viewProvider = new CustomViewProvider(getContext(), mTreeAdapter, layouts);
                    mTreeAdapter.setViewHolderProvider(viewProvider);
                }
            }

            @Override
            public void onRunInUI() {
                // If setupTree returned early, mTreeAdapter is still null and the list shows no
                // items.
                customListView.setAdapter(mTreeAdapter);
                // Removing the item animator means item changes are redrawn without animation.
                customListView.setItemAnimator(null);
                applyBottomMarginToList(customListView);
                notifyReady();
            }

        });

        // The keyboard is requested right after the task starts, not after the list is ready.
        if (mListCommand.fastInputEnabled) {
            showOverlayKeyboard();
        }
    }

    private void setupTree() {
        MainDBHelper mainDBHelper = new MainDBHelper(getContext());
        SQLiteDatabase database = mainDBHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // A query that throws is reported and leaves mTreeAdapter null.
            cursor = database.rawQuery(mListCommand.query.toString(),null);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
            return;
        }

        Store store = null;

        if (mStoreCreator != null) {
            store = mStoreCreator.createStore();
        }
        // Without a store there is no key for the tree, so the error is reported and no adapter is
        // built.
        if (store == null) {
            ErrorReporter.reportError("StoreCreator didn't create a store or StoreCreator is null");
            return;
        }

        // The tree is keyed by the store's key.
        CursorTree cursorTree = new CursorTree(store.getKey());
        if (cursor != null) {
            cursorTree.fillFromCursor(cursor);
            // The cursor is closed right after filling, since the tree now holds the rows.
            cursor.close();
        }
        if (mListCommand.groupingDefinition != null) {
            // Grouping is applied after all rows are loaded, and only when the command defines it.
            cursorTree.groupBy(mListCommand.groupingDefinition);
        }
        database.close();
        mainDBHelper.close();
        CustomLayoutGroupDefinition layouts = getLayouts();
        mTreeAdapter = new CustomViewsFlatTreeAdapter(getContext(), store, layouts);
        checkParamReadOnly();
        mTreeAdapter.setSource(cursorTree);
        setSelectionBehaviour();
        CustomViewProvider viewProvider = new CustomViewProvider(getContext(), mTreeAdapter, layouts);
        mTreeAdapter.setViewHolderProvider(viewProvider);

    }

    private void checkParamReadOnly() {
        // Assumes arguments exist, as newInstance always sets them; a missing flag means editable.
        boolean readonly = getArguments().getBoolean(PARAM_IS_READONLY,false);
        mTreeAdapter.setReadOnly(readonly);
    }

    private void setSelectionBehaviour() {

        DefaultLayoutBehavior selectionBehavior;
        // selection mode 2 means multiple selection
        if (mListCommand.selectionMode == ListCommand.MULTI_SELECTION) {
            selectionBehavior = new MultiSelectLayoutBehavior();
        } else {
            selectionBehavior = new SingleSelectLayoutBehavior();
        }
        mTreeAdapter.setLayoutBehavior(selectionBehavior);
    }

    private CustomLayoutGroupDefinition getLayouts() {
        String contents;
        try {
            // Only the first layout variant is used; an empty list throws and is caught below,
            // returning null.
            LayoutVariant listLayout = mListCommand.layouts.get(0);
            contents = FileUtils.readConfigFile(listLayout.filePath);
            if (contents == null) {
                return null;
            }
            CustomDataBrowser customDataBrowser = new CustomDataBrowser();
            for (CommandParameter commandParameter : mListCommand.commandParams) {
                // A parameter with no passed value falls back to its default.
                String passedValue = commandParameter.passedValue == null
                        ? commandParameter.defaultValue
                        : commandParameter.passedValue;
                customDataBrowser.addValue(commandParameter.name, passedValue);
            }
            // Layout variant parameters are added after the command's parameters.
            for (LayoutVariantParameter parameter : listLayout.parameters) {
                customDataBrowser.addValue(parameter.name, parameter.value);
            }
            // Resolves the placeholders in the layout file from the collected name/value pairs
            // before parsing.
            contents = DataBindingResolver.resolveParameters(contents, customDataBrowser);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        CustomViewDefinitionParser parser = new CustomViewDefinitionParser();
        parser.parse(contents);
        return parser.getLayouts();
    }

    private void setupHeader() {
        // Returns without a header when the command has no header variants; otherwise only the
        // first variant is used.
        if (mListCommand == null || mListCommand.headerLayoutVariants == null || mListCommand.headerLayoutVariants.isEmpty()) {
            return;
        }

        FrameLayout headerLayout = mView.findViewById(R.id.custom_list_fragment_header_layout);
        CustomLayoutViewLoader loader = new CustomLayoutViewLoader(getContext());
        mHeaderView = loader.createView(mListCommand.headerLayoutVariants.get(0).filePath, mContextRow);
        if (mHeaderView != null) {
            headerLayout.addView(mHeaderView);
            // The view is added first, then filled with the context row data.
            loader.updateData(mHeaderView, mContextRow);
        }
    }

    public CustomViewsFlatTreeAdapter getAdapter() {
        return mTreeAdapter;
    }

    private void setupLayoutsFAB() {
        FloatingActionMenu fabMenu = mView.findViewById(R.id.custom_list_fragment_fab);
        // The FAB menu is shown only when there is more than one layout; each button shows its
        // variant's title and closes the menu when tapped.
        if (mListCommand.layouts.size() > 1) {
            for (final LayoutVariant layout : mListCommand.layouts) {
                FloatingActionButton fabButton = ContextExtKt.createFab(getContext(), R.drawable.ic_layout_var, layout.title);

                fabMenu.addMenuButton(fabButton);
                fabButton.setOnClickListener(view -> fabMenu.close(true));
            }
            fabMenu.setVisibility((View.VISIBLE));
        } else {
            fabMenu.setVisibility((View.GONE));
        }
    }

    private void setupNoItemInfo() {
        TextView noItemText = mView.findViewById(R.id.custom_list_fragment_no_items_text);
        ImageView noItemImage = mView.findViewById(R.id.custom_list_fragment_no_items_image);
        mNoItemsInListInfo = new NoItemsInListInfo(getContext(), noItemText, noItemImage);
    }

    @Override
    public void onQueryStarted() {

    }

    @Override
    public void onQueryExecuted(int count) {
        // mNoItemsInListInfo exists only after setupComponents ran with a command.
        if (mNoItemsInListInfo != null) {
            updateNoItemUI();
        }
    }

    /**
     * Updates the UI in case that no items are presented in the list
     */
    public void updateNoItemUI() {
        // The empty-state info is shown when the adapter is missing or has no items.
        if ((mTreeAdapter != null) && (mTreeAdapter.getItemCount() != 0)) {
            mNoItemsInListInfo.hide();
        } else {
            mNoItemsInListInfo.show();
        }
    }

    /**
     * Refreshes the header view with the context row data
     */
    public void refreshHeader() {
        // Does nothing when no header view was created.
        CustomLayoutViewLoader loader = new CustomLayoutViewLoader(getContext());
        if (mHeaderView != null) {
            loader.updateData(mHeaderView, mContextRow);
        }
    }

    private void setupFastInput() {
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
        // Only reaches an adapter that is already built; before that, the flag from the arguments
        // applies.
        if (mTreeAdapter != null) {
            mTreeAdapter.setReadOnly(readOnly);
        }
    }

    public void setContext(Context ctx) {
        // Ignored until the adapter exists.
        if (mTreeAdapter != null) {
            mTreeAdapter.setContext(ctx);
        }
    }

    public void setStoreCreator(StoreCreator storeCreator) {
        this.mStoreCreator = storeCreator;
    }

    /**
     * Sets the bottom padding applied to the list when it is set up.
     *
     * @param margin padding to apply or 0 for none
     */
    public void setBottomMargin(int margin) {
        // Takes effect only if set before onRunInUI applies it.
        mBottomPadding = margin;
    }

    private void applyBottomMarginToList(RecyclerView list) {
        if (list != null) {
            list.setPadding(0, 0, 0, mBottomPadding);
            // Turning off clipToPadding lets items scroll through the padded area instead of being
            // cut off above it.
            list.setClipToPadding(false);
        }
    }
}
