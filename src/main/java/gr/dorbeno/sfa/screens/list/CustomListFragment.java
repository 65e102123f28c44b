/*
 * Shows a configurable list screen described by a ListCommand taken from the fragment arguments.
 * onCreateView inflates the layout and builds a CustomListHandler over the RecyclerView. It then
 * wires the progress bar, the empty-list info, the layout-switching FAB menu, a categories tree or
 * side view, and the header and footer. The handler reports back through the query-execution
 * callbacks and through loadFinished, which reloads header, footer and side-view data. Clicks in
 * the categories tree, or on tree items shown inside the list, are turned into FilterChange
 * objects and passed to the handler. Selection-store accessors delegate to the handler's adapter
 * and return empty lists while it is not ready.
 */
package gr.dorbeno.sfa.screens.list;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.data.prefs.IPreferences;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.screens.list.footer.ListFooterHandler;
import gr.dorbeno.sfa.screens.list.utils.ListHandlerRestoreInfo;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.CategoriesTreeElement;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.FilterColumn;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.view.CategoriesTreeView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header.HeaderCommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header.SortingCommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.lists.noitems.NoItemsInListInfo;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.ColumnSearchItemDefinition;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.CategoriesOperator;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.structs.GenericTreeNode;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomListFragment extends BaseFragment implements CustomListHandler.QueryExecutionListener, SortingCommandListener, CategoriesTreeView.CategoryClickedListener, CustomListHandler.TreeItemsInListListener {

    private static final String TAG = "CustomListFragment";

    /**
     * Argument keys written by newInstance and read back by getParams; the two sides must use the
     * same constants.
     */
    private static final String PARAM_LISTCOMMAND = "PARAM_LIST_COMMAND";
    private static final String PARAM_CONTEXTROW = "PARAM_CONTEXT_ROW";
    private static final String SHOULD_RETAIN_INSTANCE = "SHOULD_RETAIN_INSTANCE";

    /**
     * Holds the persisted show/hide preference for the categories pane, read in setShowCategories
     * and written in toggleCategoriesTree.
     */
    protected IPreferences settings = SFAApplication.getSettings();


    private ListCommand mListCommand;
    private CursorRow mContextRow;

    private View mView;

    private CustomListHandler mListHandler;
    private NoItemsInListInfo mNoItemsInListInfo;
    private CustomLayoutView mHeaderView;
    private CustomLayoutViewLoader mHeaderLoader;
    private ListFooterHandler mFooterHandler;
    private ProgressBar mProgressBar;
    /**
     * True only when the handler was set up without saved state, so the first onResume skips a
     * second reload; refresh clears it.
     */
    private boolean listInitiallyCreate;

    private FloatingActionMenu mFabMenuButton;
    private CategoriesTreeView mCategoriesTree;
    private NavigationView mNavigation;
    private ListFooterHandler mSideHandler;

    /**
     * Search selections handed to SearchDialogFragment; seeded from the command's initialSearch
     * and replaced by setSelection.
     */
    private ParcelableMap selections = null;

    /**
     * Read only when the handler is constructed in setupListHandler, so it must be set before
     * onCreateView runs.
     */
    private boolean enableDrag = false;

    public static CustomListFragment newInstance(ListCommand listCommand) {
        return newInstance(listCommand, null);
    }

    public static CustomListFragment newInstance(ListCommand listCommand, CursorRow contextRow) {
        return newInstance(listCommand, contextRow, true);
    }

    /**
     * The context row is stored as its raw data map, because only that map is put in the Bundle;
     * getParams rebuilds a new CursorRow from it. The shorter overloads pass a null row and retain
     * the instance by default.
     */
    public static CustomListFragment newInstance(ListCommand listCommand, CursorRow contextRow, boolean retainOnOrientationChange) {
        CustomListFragment listFragment = new CustomListFragment();
        Bundle args = new Bundle();

        args.putParcelable(PARAM_LISTCOMMAND, listCommand);
        if (contextRow != null) {
            args.putSerializable(PARAM_CONTEXTROW, contextRow.getData());
        }
        args.putBoolean(SHOULD_RETAIN_INSTANCE, retainOnOrientationChange);
        listFragment.setArguments(args);

        return listFragment;
    }

    public void setEnableDrag(boolean status) {
        enableDrag = status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getParams();

        // A handler whose adapter already exists here means the fragment instance was retained
        // across view recreation, so its store is kept and the handler is restored instead of
        // being rebuilt.
        ListHandlerRestoreInfo restoreInfo = null;
        if (mListHandler != null && mListHandler.getAdapter() != null) {
            restoreInfo = new ListHandlerRestoreInfo();
            restoreInfo.store = mListHandler.getAdapter().getStore();
        }
        if (restoreInfo == null && mListCommand != null) {
            mView = inflater.inflate(R.layout.fragment_customlist, container, false);
            // Any setup exception is reported and swallowed, so a view is still returned and the
            // header and footer steps still run.
            try {
                setQuickSearchListViewHeight();
                setupNoItemInfo();
                setupLoadingBar();
                setupListHandler(savedInstanceState);
                setupLayoutsFAB();
                fillFAB();
                setupNavigationView();
            } catch (Exception exception) {
                ErrorReporter.reportError(exception);
            }
        } else {
            mListHandler.restore(restoreInfo);
        }
        // Header and footer are set up on both paths; each method returns early when the command
        // or handler is missing.
        setupHeader();
        setupFooter();

        // A search dialog restored by the fragment manager still points at the old objects, so it
        // is re-pointed at this fragment and its current handler.
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        SearchDialogFragment searchDialog = (SearchDialogFragment) fm.findFragmentByTag("SearchDialogFragment");
        if (searchDialog != null) {
            searchDialog.setListHandler(mListHandler);
            searchDialog.setListFragment(this);
        }

        notifyReady();

        return mView;
    }

    private void setQuickSearchListViewHeight() {
        // The quick_search list is forced to a fixed height of 500 pixels; every other list keeps
        // the height from the inflated layout.
        if (!TextUtils.isEmpty(mListCommand.id) && mListCommand.id.equalsIgnoreCase("quick_search")) {
            ViewGroup.LayoutParams params = mView.getLayoutParams();
            params.height = 500;
            mView.setLayoutParams(params);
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
                try {
                    // Deserialization or cast failures are ignored, leaving an empty context row
                    // rather than aborting creation.
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> data = (HashMap<String, Object>) args.getSerializable(PARAM_CONTEXTROW);
                    mContextRow.put(data);
                } catch (Exception ignored) {
                }
            }

            // Defaults to not retained when the key is absent; instances made through newInstance
            // always write it.
            boolean isRetain = args.getBoolean(SHOULD_RETAIN_INSTANCE, false);

            setRetainInstance(isRetain);
        }
    }

    private void setupListHandler(Bundle savedInstanceState) {
        RecyclerView listView = mView.findViewById(R.id.custom_list_fragment_list);

        if (mListCommand == null) return;

        // The query's data bindings are resolved against the context row's columns before the
        // handler receives the command.
        if (mListCommand.query != null) {
            mListCommand.query.resolveDataBindings(getContext(), new RowColumnBrowser(mContextRow));
        }

        mListHandler = new CustomListHandler(getContext(), listView, mListCommand, enableDrag);
        mListHandler.setQueryExecutionListener(this);
        mListHandler.setTreeItemsInListListener(this);

        // Copying initialSearch into selections makes the search dialog open with those values
        // already selected.
        if (mListCommand.initialSearch.size() > 0) {
            setSelection(new ParcelableMap(mListCommand.initialSearch));
        }

        // Null saved state marks a first creation; this becomes listInitiallyCreate, which refresh
        // consumes on the first resume.
        final boolean isFirstCreation = savedInstanceState == null;

        try {
            listInitiallyCreate = isFirstCreation;
            // loadFinished runs when the asynchronous setup completes, so header, footer and side
            // view get their first data then.
            mListHandler.setupAsync(savedInstanceState, this::loadFinished);
        } catch (Exception exception) {
            ErrorReporter.reportError(exception);
        }
    }

    private void setupHeader() {
        if (mListCommand == null || mListCommand.headerLayoutVariants == null || mListHandler == null)
            return;

        // Only the first header layout variant is used; an empty variant list leaves the header
        // container untouched.
        if (mListCommand.headerLayoutVariants.size() > 0) {
            ViewGroup headerLayout = mView.findViewById(R.id.custom_list_fragment_header_layout);
            mHeaderLoader = new CustomLayoutViewLoader(getContext());
            mHeaderView = mHeaderLoader.createView(mListCommand.headerLayoutVariants.get(0).filePath, mContextRow);
            if (mHeaderView != null) {
                // Existing children are cleared before adding, so a repeated setup does not stack
                // a second header.
                headerLayout.removeAllViews();
                mHeaderView.setCommandListener(new HeaderCommandListener(getContext(), this));
                headerLayout.addView(mHeaderView);
            }
        }
    }

    private void setupFooter() {
        if (mListCommand == null || mListCommand.footerDefinition == null || mListHandler == null)
            return;

        ViewGroup footerLayout = mView.findViewById(R.id.custom_list_fragment_footer_layout);

        // The footer handler is registered for filter and data changes so it follows the list;
        // onDestroyView removes both registrations.
        mFooterHandler = new ListFooterHandler(getContext(), mListCommand.footerDefinition, mListHandler);

        CustomLayoutView footerView = mFooterHandler.createFooterView(mContextRow);
        footerLayout.removeAllViews();
        footerLayout.addView(footerView);

        mListHandler.addFilterListener(mFooterHandler);
        mListHandler.addDataChangedListener(mFooterHandler);
    }

    private void setupSideView() {
        if (mListCommand == null || mListCommand.sideViewDefinition == null) return;

        // The side view reuses ListFooterHandler with the side-view definition, but it is not
        // registered as a listener; it is only loaded in loadFinished.
        mSideHandler = new ListFooterHandler(getContext(), mListCommand.sideViewDefinition, mListHandler);

        CustomLayoutView sideView = mSideHandler.createFooterView(mContextRow);

        // The side view is added directly to the navigation view's children.
        mNavigation.addView(sideView);
    }

    private void setupLoadingBar() {
        mProgressBar = mView.findViewById(R.id.custom_list_fragment_loading_bar);
        mProgressBar.setIndeterminate(true);
    }

    public void toggleSearchView() {
        // A new dialog is built on each toggle from the current selections. Its handler and
        // fragment are attached only once the dialog reports it is ready.
        SearchDialogFragment fragment = SearchDialogFragment.getInstance(mListCommand.searchItemDefinitions, selections);
        fragment.setOnDialogFragmentReadyCallback(() -> {
            fragment.setListHandler(mListHandler);
            fragment.setListFragment(this);
        });
        fragment.show(getActivity().getSupportFragmentManager());
    }

    private void setupLayoutsFAB() {
        mFabMenuButton = mView.findViewById(R.id.custom_list_fragment_fab);

        // Tints the menu icon with the theme's colorOnSecondary attribute so it contrasts with the
        // FAB background.
        final int onSecondary = ContextExtKt.getAttrColor(requireContext(), R.attr.colorOnSecondary);
        DrawableCompat.setTint(mFabMenuButton.getMenuIconView().getDrawable(), onSecondary);

        // The layout menu is shown only when there is more than one layout to choose from.
        UIUtils.setVisibility(mFabMenuButton, mListCommand.layouts.size() > 1);
    }

    private void fillFAB() {
        if (mListCommand.layouts.size() > 1) {
            for (final LayoutVariant layoutVariant : mListCommand.layouts) {
                FloatingActionButton fab;
                // Icon resolution order: an empty source gives the default layout icon, a known
                // icon name gives its resource, and any other text is decoded as Base64 image
                // bytes.
                if (!TextUtils.isEmpty(layoutVariant.iconSource)) {
                    Integer resId = IconUtils.getIconIdFromName(layoutVariant.iconSource);
                    if (resId == null) {
                        byte[] imageBytes = Base64.decode(layoutVariant.iconSource, Base64.DEFAULT);
                        fab = ContextExtKt.createFab(
                                requireContext(),
                                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length),
                                layoutVariant.title
                        );
                    } else {
                        fab = ContextExtKt.createFab(requireContext(), resId, layoutVariant.title);
                    }
                } else {
                    fab = ContextExtKt.createFab(requireContext(), R.drawable.ic_layout_var, layoutVariant.title);
                }
                mFabMenuButton.addMenuButton(fab);
                fab.setOnClickListener((View v) -> {
                    mFabMenuButton.close(true);
                    // The layout is found by comparing ids, so setLayout receives the position in
                    // mListCommand.layouts rather than the loop variable.
                    for (int j = 0; j < mListCommand.layouts.size(); j++) {
                        if (mListCommand.layouts.get(j).id.equals(layoutVariant.id)) {
                            mListHandler.setLayout(j);
                        }
                    }
                });
            }
            mFabMenuButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupNavigationView() {
        mCategoriesTree = mView.findViewById(R.id.custom_list_fragment_categories_view);
        mNavigation = mView.findViewById(R.id.custom_list_fragment_categories_navigation_view);

        // The views are looked up before the null check, so both references are set even without a
        // command.
        if (mListCommand == null) return;

        // A categories filter takes precedence over a side view, and only the categories tree is
        // shown for it. With neither, the navigation pane is hidden.
        if (mListCommand.categoriesFilterDefinition != null) {
            mCategoriesTree.setup(mListCommand.categoriesFilterDefinition);
            mCategoriesTree.setCategoryClickedListener(this);
            UIUtils.setVisibility(mCategoriesTree, true);
            UIUtils.setVisibility(mNavigation, true);
        } else if (mListCommand.sideViewDefinition != null) {
            setupSideView();
            UIUtils.setVisibility(mCategoriesTree, false);
            UIUtils.setVisibility(mNavigation, true);
        } else {
            UIUtils.setVisibility(mNavigation, false);
        }
        // For categories lists, the saved preference then overrides the visibility set above.
        setShowCategories();
    }

    @Override
    public void onSelectedCategoriesChanged(ArrayList<CategoriesTreeElement> selected, CategoriesOperator categoriesOperator) {
        // One FilterChange is sent per filter column. Each selected element contributes its value
        // of that column's sourceColumn; for example, two selected elements yield a two-value
        // array combined with the given operator. An empty selection produces an empty array.
        for (FilterColumn filterColumn : mListCommand.categoriesFilterDefinition.filterColumns) {
            String[] categories = new String[selected.size()];
            for (int j = 0; j < selected.size(); j++) {
                categories[j] = selected.get(j).getDataRow().getString(filterColumn.sourceColumn);
            }

            ColumnSearchItemDefinition categoriesSearchItemDefinition = new ColumnSearchItemDefinition(filterColumn.columnName, filterColumn.filterMode);
            FilterChange categoryFilter = categoriesSearchItemDefinition.getFilterChange(categories, categoriesOperator);

            mListHandler.onFilterChanged(categoryFilter);

        }
        // The navigation pane is made visible after a selection, regardless of the saved show/hide
        // preference.
        mNavigation.setVisibility(View.VISIBLE);
    }

    public void addSelectionListener(CustomViewAdapter.SelectionListener listener) {
        if (mListHandler == null || mListHandler.getAdapter() == null) return;

        mListHandler.getAdapter().addSelectionListener(listener);
    }

    public CustomListHandler getListHandler() {
        return mListHandler;
    }

    @SuppressWarnings("WeakerAccess")
    ArrayList<StoreItem> getSelectedItems() {
        // Returns a fresh empty list while the handler, adapter or store is not yet available.
        if (mListHandler == null || mListHandler.getAdapter() == null || mListHandler.getAdapter().getStore() == null)
            return new ArrayList<>();
        return mListHandler.getAdapter().getStore().getSelectedItems();
    }

    public ArrayList<StoreItem> getStoredItems() {
        if (mListHandler == null || mListHandler.getAdapter() == null || mListHandler.getAdapter().getStore() == null)
            return new ArrayList<>();

        return mListHandler.getAdapter().getStore().getStoredItems();
    }

    /**
     * The pre-built empty list is returned only when the store is unavailable.
     */
    public ArrayList<StoreItem> getMixedItems() {
        ArrayList<StoreItem> result = new ArrayList<>();
        if (mListHandler == null || mListHandler.getAdapter() == null || mListHandler.getAdapter().getStore() == null)
            return result;
        return mListHandler.getAdapter().getStore().getMixedItems();
    }

    public void addItemToStoredItemsIfNotExist(StoreItem storeItem) {
        if (mListHandler != null && mListHandler.getAdapter() != null && mListHandler.getAdapter().getStore() != null) {
            mListHandler.getAdapter().getStore().addItemToStoredItemsIfNotExist(storeItem);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // No items
    ///////////////////////////////////////////////////////////////////////////

    private void setupNoItemInfo() {
        TextView noItemsText = mView.findViewById(R.id.custom_list_fragment_no_items_text);
        ImageView noItemsImage = mView.findViewById(R.id.custom_list_fragment_no_items_image);
        mNoItemsInListInfo = new NoItemsInListInfo(getContext(), noItemsText, noItemsImage);
    }

    @Override
    public void onQueryStarted() {
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onQueryExecuted(int itemsCount) {
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

        if (mNoItemsInListInfo != null) {
            updateNoItemUI();
        }
    }

    public void updateNoItemUI() {
        // A null cursor counts as empty and shows the no-items info.
        if (getCurrentCursor() == null || getCurrentCursor().getCount() == 0) {
            mNoItemsInListInfo.show();
        } else {
            mNoItemsInListInfo.hide();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // End of No items
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        // Starts from the command's base query, then switches to the handler's current filtered
        // query so a reload keeps the active filters and sorting.
        QueryParts queryParts = mListCommand.query;
        if (mListHandler != null) {
            queryParts = mListHandler.getCurrentFilteredQuery();
        }

        // The first resume after a fresh creation only clears the flag, because setupAsync has
        // already started loading; later resumes reload the list.
        if (listInitiallyCreate) {
            listInitiallyCreate = false;
        } else {
            if (mListHandler != null) {
                mListHandler.refresh(queryParts, this::loadFinished);
            }
        }
        updateNoItemUI();
    }

    private void loadFinished(){
        // The header is rebound to the context row, and the footer is reloaded using the handler's
        // additional filter. The side view reloads its initial data without any filter.
        if (mHeaderLoader != null && mHeaderView != null) {
            mHeaderLoader.updateData(mHeaderView, mContextRow);
        }

        if (mFooterHandler != null && mListHandler != null) {
            mFooterHandler.loadInitialData(mListHandler.getAdditionalFilter());
        }

        if (mSideHandler != null && mListHandler != null) {
            mSideHandler.loadInitialData();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Activity activity = getActivity();
        // The database is closed when the activity is finishing or the fragment is not retained. A
        // retained fragment detached for a configuration change keeps it open for reuse.
        boolean forceClosing = (activity != null && activity.isFinishing()) || !getRetainInstance();
        if (mListHandler != null && forceClosing) {
            mListHandler.closeDB();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registrations made in setupFooter; the next onCreateView registers them
        // again.
        if (mListHandler != null && mFooterHandler != null) {
            mListHandler.removeFilterListener(mFooterHandler);
            mListHandler.removeDataChangedListener(mFooterHandler);
        }
    }

    public Cursor getCurrentCursor() {
        return mListHandler.getCurrentCursor();
    }

    public void setSelection(ParcelableMap selection) {
        selections = selection;
    }

    @Override
    public String onSortingChanged(String newSorting) {
        return mListHandler.onSortingChanged(newSorting);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the handler's state under this key; setupListHandler passes the saved Bundle to
        // setupAsync on recreation.
        outState.putParcelable("CUSTOM_LIST_HANDLER_STATE", mListHandler.getState());
    }

    public void toggleCategoriesTree() {
        if (mNavigation == null || mListCommand.categoriesFilterDefinition == null) return;

        // Flips the pane's visibility, persists the new state, and redraws every list item
        // afterwards.
        UIUtils.setVisibility(mNavigation, mNavigation.getVisibility() != View.VISIBLE);
        settings.setCategDocShowhide(mNavigation.getVisibility() == View.VISIBLE);
        if (mListHandler.getAdapter() != null) {
            mListHandler.getAdapter().notifyDataSetChanged();
        }
    }

    private void setShowCategories() {
        // Applies only to lists with a categories filter; side-view lists keep the visibility set
        // in setupNavigationView.
        if (mNavigation == null || mListCommand.categoriesFilterDefinition == null) return;
        UIUtils.setVisibility(mNavigation, settings.getCategDocShowhide());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    CategoriesTreeView getCategoriesTree() {
        return mCategoriesTree;
    }

    @Override
    public void treeItemInListClicked(CursorRow treeItemRow) {
        // The tree node is located by the clicked row's Code value. That single element is then
        // applied as a filter with the tree's combine operator, and the node is highlighted in the
        // tree.
        GenericTreeNode<CategoriesTreeElement> treeNode = mCategoriesTree.findTreeNodeFromData("Code", treeItemRow.getString("Code"));

        ArrayList<CategoriesTreeElement> selectedElements = new ArrayList<>();
        selectedElements.add(treeNode.getData());

        onSelectedCategoriesChanged(selectedElements, mCategoriesTree.getCombineOperator());

        mCategoriesTree.selectNode(treeNode);
    }
}
