/*
 * Shows a searchable, expandable category tree built from a SQL query, and reports selection
 * changes together with a combine operator. setup stores the definition, runs the query in a
 * background lambda to build mFullTreeData, then in the UI step creates the ExpandableTreeAdapter,
 * binds it to the RecyclerView and wires the selection callback. Searching builds a filtered copy
 * of mFullTreeData and hands it to the adapter, while expand-all and node lookup work on the full
 * tree. Selection changes flow through onSelectedItemsChanged to the registered
 * CategoryClickedListener and, in multi-select mode, to a footer of removable chips. Code that
 * touches mAdapter depends on setup having finished its UI step.
 */
package gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.expandabletree.ExpandableTreeAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.CategoriesFilterDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.CategoriesTreeElement;
import gr.dorbeno.sfa.utils.CategoriesOperator;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.appparams.AppSettings;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.structs.GenericTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import kotlin.Unit;

public class CategoriesTreeView extends LinearLayout {
    /**
     * Set by setup. The adapter build, selection handling and filtering all read it and assume it
     * is non-null once setup has run.
     */
    private CategoriesFilterDefinition mDefinition;
    /**
     * Created only in setup's UI step. It stays null if setup returns early for an empty query,
     * and search and expand-all then do nothing.
     */
    private ExpandableTreeAdapter<CategoriesTreeElement> mAdapter;

    private Toolbar mToolbar;
    private LinearLayout mSelectedCategoriesFooter;
    private LinearLayout mSelectedCategoriesLayout;
    private CategoryClickedListener mListener;
    /**
     * Starts from the operator saved by the last toggle, so the choice carries across instances of
     * this view.
     */
    private CategoriesOperator mOperator = AppSettings.instance().getLastTreeCategoryOperator();
    /**
     * Holds the complete tree from the query under a synthetic root. Filtering builds separate
     * trees from it and never modifies it, so clearing the search shows it again as it was.
     */
    private GenericTreeNode<CategoriesTreeElement> mFullTreeData;
    /**
     * Tracks the current state of the expand-all toggle. Each menu click flips it.
     */
    private Boolean expanded = false;

    public CategoriesTreeView(Context context) {
        super(context);
        initialize();
    }

    public CategoriesTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CategoriesTreeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Inflates the layout with this view as parent, then wires the toolbar, footer and operator.
     * The footer is looked up here because setup's UI step and onSelectedItemsChanged use it
     * later.
     */
    private void initialize() {
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.view_categories_tree, this);
        TextView textOperator = inflatedView.findViewById(R.id.combine_operator);
        textOperator.setText(Localization.INSTANCE.translate("Συνδυασμός κατηγοριών με"));

        this.setOrientation(LinearLayout.VERTICAL);

        setupToolbar();
        setUpFooter();
        setupOperator();

    }

    /**
     * Sleeps 100 ms in the background callback, then inflates and wires the menu from the UI
     * callback.
     */
    private void setupToolbar(){
        mToolbar = findViewById(R.id.category_tree_toolbar);
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRunInUI() {
                setupToolbarMenu();
            }
        });
    }

    /**
     * Any exception while inflating or wiring the menu is swallowed, which leaves the toolbar
     * without working actions.
     */
    private void setupToolbarMenu(){
        try{
            mToolbar.inflateMenu(R.menu.menu_categories_tree);
            MenuItem item = mToolbar.getMenu().findItem(R.id.category_tree_action_search);
            MenuItem expandAll = mToolbar.getMenu().findItem(R.id.category_tree_action_expandAll);
            if (item != null) {
                item.setTitle(Localization.INSTANCE.translate("Αναζήτηση"));
                SearchView searchView = (SearchView) item.getActionView();
                // Both submit and every text change re-filter, so the list follows the text as it
                // is typed. An emptied field restores the full tree.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override public boolean onQueryTextSubmit(String query) {
                        filterCategories(query);
                        return true;
                    }
                    @Override public boolean onQueryTextChange(String newText) {
                        filterCategories(newText);
                        return true;
                    }
                });
            }
            if(expandAll != null){
                expandAll.setTitle(Localization.INSTANCE.translate("Ανάπτυξη όλων"));
                // Does nothing until the tree has loaded. The icon is chosen from the state before
                // the flip: from collapsed, the tree expands and the icon becomes the up arrow;
                // the next click collapses it and shows the down arrow.
                expandAll.setOnMenuItemClickListener(menuItem -> {
                    if (mFullTreeData == null) return false;
                    int arrow = expanded? R.drawable.ic_keyboard_double_arrow_down:R.drawable.ic_keyboard_double_arrow_up;
                    expanded = !expanded;
                    expandAllCategories(mFullTreeData.getChildNodes(), expanded);
                    expandAll.setIcon(arrow);
                    return false;
                });
            }
        }catch (Exception ignored){}
    }

    /**
     * Sets the expanded flag on every node in the given subtrees, children before their parent,
     * then refreshes the adapter. Without an adapter it changes nothing.
     */
    private void expandAllCategories(List<GenericTreeNode<CategoriesTreeElement>> allNodes, Boolean expand){
        if(mAdapter == null) return;
        for (GenericTreeNode<CategoriesTreeElement> node : allNodes) {
            if(node.getChildNodes().size() > 0) {
                expandAllCategories(node.getChildNodes(), expand);
            }
            node.setExpanded(expand);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps the adapter's root for a tree filtered from mFullTreeData. Queries typed before setup
     * creates the adapter are ignored.
     */
    private void filterCategories(String query) {
        if (mAdapter != null) {
            GenericTreeNode<CategoriesTreeElement> filteredData = createFilteredData(query);
            mAdapter.setRoot(filteredData);
        }
    }

    /**
     * Stores the definition and builds mFullTreeData in a background lambda. The UI step then
     * creates and binds the adapter and applies the single-select and auto-select options.
     */
    public void setup(CategoriesFilterDefinition definition) {
        mDefinition = definition;

        AsyncThread.Start(asyncContext -> {
            try {
                // With no definition or an empty query, the lambda returns before scheduling the
                // UI step. No adapter is ever created and the list stays empty.
                if (mDefinition == null || TextUtils.isEmpty(mDefinition.query)) {
                    return;
                }
                // A failure while loading is only printed. The UI step still runs and binds
                // whatever mFullTreeData holds at that point.
                createTreeData(mDefinition.query);
            } catch (Exception e) {
                e.printStackTrace();
            }

            asyncContext.runOnUi(() -> {
                try {
                    RecyclerView rv = findViewById(R.id.category_tree_main);
                    // Passes multi-select, whether leaf categories are shown (the inverse of
                    // hideLeafCategories) and whether a root caption was given as the adapter's
                    // three flags.
                    mAdapter = new ExpandableTreeAdapter<>(mDefinition.multiSelect, !mDefinition.hideLeafCategories, mDefinition.rootCaption != null);
                    mAdapter.setRoot(mFullTreeData);
                    rv.setAdapter(mAdapter);

                    // Single-select mode never uses the chip footer, so the footer is hidden up
                    // front.
                    if (!mDefinition.multiSelect) {
                        mSelectedCategoriesFooter.setVisibility(GONE);
                    }

                    // The method reference works because onSelectedItemsChanged returns
                    // kotlin.Unit, which matches a Kotlin function-type listener.
                    mAdapter.setOnSelectionChangeListener(this::onSelectedItemsChanged);

                    // The initial auto-selection passes false, so selectFirstNode does not call
                    // the listener directly here.
                    if (mDefinition.autoSelectFirstNode) {
                        selectFirstNode(false);
                    }

                } catch (Exception ignored) {

                }

            });
        });

        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {
                        }

            @Override
            public void onRunInUI() {

            }
        });
    }

    /**
     * Toggles expansion of the first top-level node and clicks adapter position 0. With
     * withCallListener it also reports that node as the only selection. An empty or unloaded tree
     * throws inside the try, and the exception is silently ignored.
     */
    private void selectFirstNode(boolean withCallListener) {
        try {
            GenericTreeNode<CategoriesTreeElement> firstChild = mFullTreeData.getChildNodes().get(0);
            firstChild.toggleExpanded();

            if (withCallListener) {
                ArrayList<GenericTreeNode<CategoriesTreeElement>> selected = new ArrayList<>();
                selected.add(firstChild);
                onSelectedItemsChanged(selected);
            }
            mAdapter.itemClicked(0,true);
        } catch (Exception e) {

        }
    }

    /**
     * Maps the selected nodes to their elements and passes them to the listener with the current
     * operator. In multi-select mode, a non-empty selection rebuilds the footer chips and an empty
     * one hides the footer. Without a listener nothing happens, footer included.
     */
    public Unit onSelectedItemsChanged(List<GenericTreeNode<CategoriesTreeElement>> selectedItems) {
        if (mListener != null) {
            ArrayList<CategoriesTreeElement> categoriesTreeElements = new ArrayList<>();
            for (GenericTreeNode<CategoriesTreeElement> item : selectedItems) {
                categoriesTreeElements.add(item.getData());
            }

            mListener.onSelectedCategoriesChanged(categoriesTreeElements, mOperator);

            if (mDefinition.multiSelect) {
                if (selectedItems.size() > 0) {
                    updateFooter(categoriesTreeElements);
                } else {
                    mSelectedCategoriesFooter.setVisibility(GONE);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs the query on a readable database and rebuilds mFullTreeData from the rows in cursor
     * order. A child can attach only to an element already on the stack, so a row whose parent
     * comes later, or not at all, is placed at the top level.
     */
    private void createTreeData(String query) {
        MainDBHelper mainDBHelper = new MainDBHelper(getContext());

        try (SQLiteDatabase db = mainDBHelper.getReadableDatabase()) {

            LogCat.log(() -> "category Tree " + query);

            try (Cursor dataCursor = db.rawQuery(query, null)) {

                // The root is recreated even when the query returns no rows, so an empty result
                // gives a root with no children.
                mFullTreeData = createRootNode(mDefinition.rootCaption);

                // Holds the chain of elements from the current top-level row down to the last
                // inserted row. Each new row finds its parent by walking back up this chain.
                Stack<CategoriesTreeElement> stack = new Stack<>();

                if (dataCursor.moveToFirst()) {

                    do {

                        CursorRow dbRow = CursorUtils.getRow(dataCursor);

                        // 4 is the rootLength, the outline length of a root, for data rows; the
                        // synthetic root uses 0.
                        CategoriesTreeElement element = new CategoriesTreeElement(dbRow, 4);

                        // A blank parent order number marks a top-level category, which starts a
                        // new chain.
                        if (StringExtKt.isNullOrBlank(element.getParentOrderNumber())) {

                            mFullTreeData.addChild(element, element.getMarked());
                            stack.clear();
                            stack.add(element);

                        } else {

                            boolean found = false;

                            // Pops elements whose outline is not a prefix of the row's parent
                            // order number until an ancestor is found. Example: with the stack
                            // holding A (outline 0001) and B (outline 00010002), a row whose
                            // parent order number is 0001 pops B, attaches under A and is pushed
                            // on top of A.
                            while (stack.size() > 0) {

                                CategoriesTreeElement parent = stack.peek();
                                // A stack element not found in the tree cannot act as a parent, so
                                // it is popped as well.
                                GenericTreeNode<CategoriesTreeElement> dbParent = mFullTreeData.getNode(parent);

                                if (dbParent != null && element.getParentOrderNumber().startsWith(parent.getOutline())) {                                 // If current elements parent exists in stack

                                    dbParent.addChild(element, element.getMarked());                                                        // Add current element
                                    stack.push(element);                                                                              // Then put current element
                                    found = true;                                                                               // Current element has a parent in the hierarchy
                                    break;                                                                                      // Break from stack loop
                                }

                                stack.pop();                                                                                    // not found here - discard the stack item
                            }

                            // When the stack empties without a match, the row is placed at the top
                            // level and starts a new chain.
                            if (!found) {                                                                                       // We don't have this element parent
                                mFullTreeData.addChild(element, element.getMarked());
                                stack.clear();
                                stack.push(element);
                            }

                        }

                    } while (dataCursor.moveToNext());

                    // Sorting happens only when at least one row was read.
                    sortingCategoriesTree(mFullTreeData.getChildNodes());
                }
            }
        }

        // The database and cursor are already closed by try-with-resources when the helper is
        // closed here.
        mainDBHelper.close();
    }

    /**
     * Sorts each sibling list in place by upper-cased description, first recursing into child
     * lists that have more than one entry.
     */
    private void sortingCategoriesTree(List<GenericTreeNode<CategoriesTreeElement>> fullTreeData) {

        for (GenericTreeNode<CategoriesTreeElement> itemNode : fullTreeData) {
            if (itemNode.getChildNodes().size() > 1) {
                sortingCategoriesTree(itemNode.getChildNodes());
            }
        }

        Collections.sort(fullTreeData, new Comparator<GenericTreeNode<CategoriesTreeElement>>() {
            @Override
            public int compare(GenericTreeNode<CategoriesTreeElement> o1, GenericTreeNode<CategoriesTreeElement> o2) {
                // Upper-casing both descriptions makes the order ignore letter case. For example,
                // "apples" sorts before "Bananas", though a plain compareTo would put it after.
                return o1.getData().getDescription().toUpperCase().compareTo(o2.getData().getDescription().toUpperCase());
            }
        });
    }

    /**
     * An empty query returns the full tree itself. Otherwise a new tree is built under a fresh
     * root, keeping each top-level node for which the node or any descendant matches.
     */
    private GenericTreeNode<CategoriesTreeElement> createFilteredData(String query) {

        GenericTreeNode<CategoriesTreeElement> root = createRootNode(mDefinition.rootCaption);

        if (TextUtils.isEmpty(query)) return mFullTreeData;

        // loop all root tree childs
        for (GenericTreeNode<CategoriesTreeElement> node : mFullTreeData.getChildNodes()) {

            // item or one of its descendants matches the filter
            if (nodeHasChildWhichEvaluatesFilter(node, query)) {

                // The kept node carries the original element and marked state, and its children
                // are then filtered the same way.
                GenericTreeNode<CategoriesTreeElement> filteredNode = root.addChild(node.getData(), node.isMarked());
                createFilteredDataRecursive(filteredNode, node, query);
            }
        }

        return root;
    }

    /**
     * Builds the synthetic root element from a hand-filled row instead of a query row. Its
     * description is the root caption, which may be null.
     */
    private GenericTreeNode<CategoriesTreeElement> createRootNode(String rootCaption) {
        CursorRow row = new CursorRow();
        row.put("CategoryId", new UUID(0, 0));
        row.put("Code", "null_value");
        row.put("Description", rootCaption);
        CategoriesTreeElement element = new CategoriesTreeElement(row, 0);
        return new GenericTreeNode<>(element);
    }

    /**
     * Adds under parent each child of dataParent that matches, directly or through a descendant,
     * and recurses into it. A matching node whose descendants do not match keeps no children: with
     * the query "dairy", a Dairy category is kept, but its children Milk and Cheese are dropped.
     */
    private void createFilteredDataRecursive(GenericTreeNode<CategoriesTreeElement> parent, GenericTreeNode<CategoriesTreeElement> dataParent, String query) {

        List<GenericTreeNode<CategoriesTreeElement>> currentTreeDataItems = dataParent.getChildNodes();

        for (GenericTreeNode<CategoriesTreeElement> node : currentTreeDataItems) {
            if (nodeHasChildWhichEvaluatesFilter(node, query)) {
                GenericTreeNode<CategoriesTreeElement> filteredNode = parent.addChild(node.getData(), node.isMarked());
                createFilteredDataRecursive(filteredNode, node, query);
            }
        }
    }

    /**
     * Returns true when the node's own description or any descendant's description contains the
     * filter, ignoring case. Leaves are checked directly and inner children recursively, and a
     * null description never matches. Example: the filter "mil" matches a leaf Milk, so its
     * ancestor Dairy returns true.
     */
    private boolean nodeHasChildWhichEvaluatesFilter(GenericTreeNode<CategoriesTreeElement> currentfilteredNode, String filter) {

        for (GenericTreeNode<CategoriesTreeElement> child : currentfilteredNode.getChildNodes()) {
            if (child.isLeaf()) {
                String data = child.getData().getDescription();
                if (data != null && data.toLowerCase().contains(filter.toLowerCase())) {
                    return true;
                }
            } else {
                if (nodeHasChildWhichEvaluatesFilter(child, filter)) {
                    return true;
                }
            }
        }

        return currentfilteredNode.getData().getDescription() != null && currentfilteredNode.getData().getDescription().toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * The clear button calls the adapter directly, so it relies on setup having created the
     * adapter before it is clicked.
     */
    private void setUpFooter() {
        mSelectedCategoriesFooter = findViewById(R.id.category_tree_selected_categories);
        mSelectedCategoriesLayout = mSelectedCategoriesFooter.findViewById(R.id.category_tree_selected_list);

        View clearFilters = mSelectedCategoriesFooter.findViewById(R.id.category_tree_clear_filters);

        clearFilters.setOnClickListener(view -> mAdapter.clear());
    }

    /**
     * Rebuilds the footer chips from scratch on every selection change, one button per selected
     * element. Clicking a chip removes that element's id from the adapter.
     */
    private void updateFooter(ArrayList<CategoriesTreeElement> selectedItems) {
        mSelectedCategoriesFooter.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectedCategoriesLayout.removeAllViews();

        for (int i = 0; i < selectedItems.size(); ++i) {
            Button selectedCategory = (Button) inflater.inflate(R.layout.selected_category, mSelectedCategoriesLayout, false);
            selectedCategory.setText(selectedItems.get(i).getDescription());
            // Copied to an effectively final local because the lambda cannot capture the changing
            // loop variable.
            int finalI = i;
            selectedCategory.setOnClickListener(view -> mAdapter.remove(selectedItems.get(finalI).getId()));
            mSelectedCategoriesLayout.addView(selectedCategory);
        }
    }

    /**
     * Each tap inverts the operator, saves it to AppSettings for later instances, and re-sends the
     * adapter's current selection to the listener with the new operator. The tap path assumes
     * setup has already created the adapter.
     */
    private void setupOperator() {
        TextView operator = findViewById(R.id.category_tree_combine_operator);
        operator.setText(mOperator.name());

        operator.setOnClickListener(view -> {
            mOperator = mOperator.invert();
            AppSettings.instance().setLastTreeCategoryOperator(mOperator);

            operator.setText(mOperator.name());

            if (mListener != null) {
                ArrayList<CategoriesTreeElement> selectedItems = new ArrayList<>();
                for (GenericTreeNode<CategoriesTreeElement> item : mAdapter.getCurrentlySelectedItems()) {
                    selectedItems.add(item.getData());
                }
                mListener.onSelectedCategoriesChanged(selectedItems, mOperator);
            }
        });
    }

    /**
     * Replaces any earlier listener. Selection changes made before a listener is set are not
     * reported to it afterwards.
     */
    public void setCategoryClickedListener(CategoryClickedListener listener) {
        mListener = listener;

    }


    /**
     * Receives the selected elements together with the operator in force at the time of the
     * change.
     */
    public interface CategoryClickedListener {
        void onSelectedCategoriesChanged(ArrayList<CategoriesTreeElement> selectedCategories, CategoriesOperator operator);
    }

    /**
     * Searches the full, unfiltered tree depth-first, parent before children, skipping the
     * synthetic root. It returns the first node whose row value in columnToSearch equals value, or
     * null if none does. value must not be null, since equals is called on it.
     */
    public GenericTreeNode<CategoriesTreeElement> findTreeNodeFromData(String columnToSearch, String value) {

        for (GenericTreeNode<CategoriesTreeElement> child : mFullTreeData.getChildNodes()) {
            GenericTreeNode<CategoriesTreeElement> ret = findTreeNodeFromData(child, columnToSearch, value);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    private GenericTreeNode<CategoriesTreeElement> findTreeNodeFromData(GenericTreeNode<CategoriesTreeElement> node, String columnToSearch, String value) {
        CategoriesTreeElement currentIdentifiable = node.getData();
        String columnValue = currentIdentifiable.getDataRow().getString(columnToSearch);
        if (value.equals(columnValue)) {
            return node;
        }
        // recursion
        GenericTreeNode<CategoriesTreeElement> result;
        for (GenericTreeNode<CategoriesTreeElement> child : node.getChildNodes()) {
            result = findTreeNodeFromData(child, columnToSearch, value);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Expands every collapsed ancestor, following parent links until one is null, then lets the
     * adapter focus the node.
     */
    public void selectNode(GenericTreeNode<CategoriesTreeElement> node) {

        GenericTreeNode<CategoriesTreeElement> parent = node.getParent();

        while (parent != null) {

            if (!parent.isExpanded())
                parent.setExpanded(true);

            parent = parent.getParent();
        }

        mAdapter.setFocusedNode(node);
    }

    /**
     * Returns the operator currently shown on screen and sent with each selection change.
     */
    public CategoriesOperator getCombineOperator() {
        return mOperator;
    }
}
