/*
 * Keeps a list screen's footer view in step with the list: it builds the footer from a layout
 * definition, then reruns the definition's query whenever the list's filter or data change and
 * pushes the first result row into the view on the main thread. Queries whose select text names
 * STORE_DB run against a local table filled from the rows the list adapter currently holds. All
 * other queries go through AsyncDB, which answers through onQueryResult or onQueryError.
 * createFooterView must run before results arrive, because every update targets mFooterView.
 */
package gr.dorbeno.sfa.screens.list.footer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.view.View;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.parsers.listsideviews.SideViewDefinition;
import gr.dorbeno.sfa.data.db.StoreOpenHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.screens.list.CustomListHandler;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.DefaultCommandListener;
import gr.dorbeno.sfa.utils.async.AsyncContext;
import gr.dorbeno.sfa.utils.async.AsyncDB;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.query.QueryParts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ListFooterHandler implements CustomListHandler.FiltersChangedListener, AsyncDB.AsyncQueryResultListener, CustomListHandler.DataChangedListener {
    private static final String STORE_DATA_SOURCE = "STORE_DB";
    private final Context mContext;
    private final SideViewDefinition mDefinition;
    private final CustomListHandler mListHandler;
    private final ViewEntity.QueryInfo mQueryInfo;
    private final CustomLayoutViewLoader mViewLoader;
    private CustomLayoutView mFooterView;
    /**
     * The last filter received, reused by onDataChanged; it stays null until onFilterChanged or
     * loadInitialData sets one.
     */
    private String mCurrentFilter;


    public ListFooterHandler(Context context, SideViewDefinition definition, CustomListHandler listHandler) {
        mContext = context;
        mDefinition = definition;
        mListHandler = listHandler;
        mQueryInfo = definition.entity.getQueryInfo();
        mViewLoader = new CustomLayoutViewLoader(mContext);
    }

    /**
     * Builds the footer from the definition's layout with rowData as its first values. A hidden
     * definition still gets a view, set to GONE, and loadData then never runs a query for it.
     */
    public CustomLayoutView createFooterView(CursorRow rowData){
        mFooterView = mViewLoader.createView(mDefinition.layoutPath, rowData);
        if (mFooterView != null) {
            mFooterView.setCommandListener(new DefaultCommandListener(mContext));
            if(mDefinition.visible){
                mFooterView.setVisibility(View.VISIBLE);
            } else{
                mFooterView.setVisibility(View.GONE);
            }
        }
        return mFooterView;
    }

    @Override
    public void onFilterChanged(String newFilter) {
        mCurrentFilter = newFilter;
        loadData(mQueryInfo.query, newFilter);
    }

    @Override
    public void onDataChanged() {
        // Reruns the query with the stored filter, so a data change keeps the active filter
        // applied.
        loadData(mQueryInfo.query, mCurrentFilter);
    }
    @Override
    public void onQueryResult(Cursor result) {
        // Reads the first row on the calling thread, then hands it to the view on the main thread,
        // because Android views may only be changed there.
        CursorRow cursorRow = getDataFromCursor(result);
        if (mViewLoader != null) {
            AsyncUtils.runOnMainThread(() -> mViewLoader.updateData(mFooterView, cursorRow));
        }
    }

    /**
     * Returns only the first row and closes the cursor on every path. A null or empty cursor
     * yields null, and updateData receives that null as is.
     */
    private CursorRow getDataFromCursor(Cursor result) {
        if (result != null && result.moveToFirst()) {
            CursorRow cursorRow = CursorUtils.getRow(result);
            result.close();
            return cursorRow;
        } else {
            if (result != null) {
                result.close();
            }
            return null;
        }
    }

    @Override
    public void onQueryError(Exception e) {
        ErrorReporter.reportError(e);
    }


    public void loadInitialData() {
        loadInitialData(null);
    }

    public void loadInitialData(String filter) {
        mCurrentFilter = filter;
        loadData(mQueryInfo.query, filter);
    }

    private void loadData(QueryParts queryParts) {
        loadData(queryParts, null);
    }

    private void loadData(QueryParts queryParts, String filter) {
        // A hidden footer never runs a query.
        if(!mDefinition.visible){
            return;
        }
        // Works on a copy, so the shared query definition carries no filter from one call to the
        // next.
        QueryParts parts=queryParts.copy();
        // With ignoreFilters set, the footer ignores the list filter and runs its query
        // unfiltered.
        if(!mDefinition.ignoreFilters && filter != null && !TextUtils.isEmpty(filter)){
            parts.additionalFilter = filter;
        }
        if (parts.select.contains(STORE_DATA_SOURCE) ) {
            // Run the query against a temporary table filled with the list's current items
            AsyncThread.Start((AsyncContext yield) -> {
                // The rows come from the adapter, so only the items it currently returns take part
                // in the query.
                List<CursorRow> items = getAllItems(mListHandler);
                // With no rows there is nothing to build a table from, so each selected column is
                // shown as null instead.
                if (items == null || items.isEmpty()) {
                    CursorRow emptyRow = createEmptyRow(parts);
                    if (emptyRow != null) {
                        yield.runOnUi(() -> mViewLoader.updateData(mFooterView, emptyRow));
                    }
                } else {
                    // Every occurrence of STORE_DB in the full query text becomes the local table
                    // name.
                    String query = parts.toString().replace(STORE_DATA_SOURCE, "store");
                    String tableCreate = createStoreTable(items);
                    SQLiteOpenHelper openHelper = new StoreOpenHelper(tableCreate);
                    // Try-with-resources closes the database and the finally block closes the
                    // helper, even when an insert or the query throws. Such errors are reported
                    // through onQueryError.
                    try (SQLiteDatabase db = openHelper.getReadableDatabase()) {
                        for (CursorRow item : items) {
                            db.insert("store", null, getContentValues(item));
                        }
                        Cursor result = db.rawQuery(query, null);

                        CursorRow cursorRow = getDataFromCursor(result);
                        if (mViewLoader != null) {
                            yield.runOnUi(() -> {
                                mViewLoader.updateData(mFooterView, cursorRow);
                            });
                        }
                    } catch (Exception e) {
                        onQueryError(e);
                    } finally {
                        openHelper.close();
                    }
                }
            });
        } else {
            // AsyncDB answers through onQueryResult or onQueryError on this object.
            AsyncDB.execute(parts, this);
        }
    }

    /**
     * Collects the adapter's non-null rows in position order. Any exception yields null, which
     * loadData treats like an empty list.
     */
    private List<CursorRow> getAllItems(CustomListHandler listHandler) {
        try {
            List<CursorRow> result = new ArrayList<>();
            int itemCount = listHandler.getAdapter().getItemCount();
            for (int i = 0; i < itemCount; i++) {
                CursorRow dataAtPosition = listHandler.getAdapter().getDataAtPosition(i);
                if (dataAtPosition != null) {
                    result.add(dataAtPosition);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    // Builds a row with every selected column name mapped to null
    private CursorRow createEmptyRow(QueryParts parts) {
        // Example: the select "SELECT SUM(qty) total, COUNT(*) FROM STORE_DB" keeps the text
        // between SELECT and the last " from " and splits it on commas into "SUM(qty) total" and
        // "COUNT(*)". Taking the part after the last space gives the keys total and COUNT(*). A
        // select without SELECT or " from ", or any exception, yields null.
        try {
            String selectText = parts.select;
            int startPoint = selectText.toLowerCase(Locale.ENGLISH).indexOf("select");
            if (startPoint == -1) {
                return null;
            }
            String columnList = selectText.substring(startPoint + 6);
            int endPoint = columnList.toLowerCase(Locale.ENGLISH).lastIndexOf(" from ");
            if (endPoint == -1) {
                return null;
            }
            columnList = columnList.substring(0, endPoint);
            String[] fields = columnList.split(",");
            CursorRow result = new CursorRow();
            for (String field : fields) {
                int aliasPoint = field.trim().lastIndexOf(" ");
                String fieldName;
                if (aliasPoint == -1) {
                    fieldName = field.trim();
                } else {
                    fieldName = field.trim().substring(aliasPoint + 1).trim();
                }
                result.put(fieldName, null);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Declares one column per key of the first item, typed by that item's value: Integer becomes
     * INTEGER, while String and every other type become TEXT. Example: {name="A", qty=3} gives
     * "CREATE TABLE store (name TEXT, \nqty INTEGER);", with the key order following the HashMap.
     */
    private String createStoreTable(List<CursorRow> items) {
        StringBuilder builder = new StringBuilder("CREATE TABLE store (");
        HashMap<String, Object> data = items.get(0).getData();
        for (String key : data.keySet()) {
            builder.append(key);
            if (data.get(key) instanceof String) {
                builder.append(" TEXT, \n");
            } else if (data.get(key) instanceof Integer) {
                builder.append(" INTEGER, \n");
            } else {
                builder.append(" TEXT, \n");
            }

        }
        // Drops the trailing ", \n" left by the last column before closing the parenthesis.
        builder = new StringBuilder(builder.substring(0, builder.length() - 3));
        builder.append(");");
        return builder.toString();
    }
    /**
     * Copies Strings and Integers as they are and stores any other value as its text form, so a
     * Double 2.5 is stored as "2.5".
     */
    private ContentValues getContentValues(CursorRow item) {
        ContentValues result = new ContentValues();
        for (String key : item.getData().keySet()) {
            if (item.get(key) instanceof String) {
                result.put(key, (String) item.get(key));
            } else if (item.get(key) instanceof Integer) {
                result.put(key, (Integer) item.get(key));
            } else {
                result.put(key, "" + item.get(key));
            }
        }
        return result;
    }
}
