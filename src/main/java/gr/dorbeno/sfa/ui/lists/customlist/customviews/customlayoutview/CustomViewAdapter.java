/*
 * Adapts a cursor to a RecyclerView whose rows are CustomLayoutView instances. getItemViewType
 * asks the layout group which layout index fits a row, onCreateViewHolder builds a view for that
 * index, and onBindViewHolder fills it from getDataAtPosition. That method reads the cursor row,
 * applies the data-modifications handler, swaps in the Store's copy when the row is held there,
 * and adds a barcode taken from the last filter. Clicks and long presses are mapped back to rows
 * and sent to the selection listeners, widget commands go to a CustomViewCommandListener bound to
 * this adapter, and the first visible position is tracked so scrolling can be restored.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.ItemTouchHelperAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.OnStartDragListener;
import gr.dorbeno.sfa.ui.lists.listadapters.CursorRecyclerAdapter;
import gr.dorbeno.sfa.utils.caching.Cacher;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.datamodifications.DataModificationsHandler;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomViewAdapter extends CursorRecyclerAdapter<CustomViewHolder>
    implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
               ItemTouchHelperAdapter, CustomViewHolder.DragFinishedListener {

    /**
     * Falls back to "QuantityUnit1" when null is given; here it is only handed on to the copies
     * this adapter creates.
     */
    protected final String qtyColumn;
    ArrayList<SelectionListener> mSelectionListenerList = new ArrayList<>();
    Store                        mStore;
    /**
     * Set the first time binding passes the middle of the cursor; stays set until
     * resetReachedMiddle, so the scroll listener hears once per reset.
     */
    private boolean                reportedReachedMiddle;
    /**
     * Updated whenever scrolling stops; restored by updateCursor on init and returned by
     * getLastScrollPosition.
     */
    private int                    mFirstVisiblePosition;
    private Cacher                 mCacher;
    /**
     * Captures the text between the percent signs, e.g. "barcode like '%123%'" gives "123".
     */
    private Pattern                barcodePattern         = Pattern.compile("barcodes? like '%(.*)%'");
    private AdapterScrollListener  mScrollListener;
    /**
     * While null, no SearchedBarcode column is added to rows.
     */
    private String                 mLastFilter            = null;
    private DataModificationsHandler mDataModsHandler;
    private final OnStartDragListener                mDragStartListener;
    private       boolean                            enableDrag;
    /**
     * Last touch point recorded by onTouch in RecyclerView coordinates; handed to long-press
     * listeners.
     */
    private       PointF                             mLastPoint;
    private final CustomViewCommandListener   mListCommandsListener;
    CustomLayoutGroupDefinition mLayouts;
    private DBCursorConnection mCursorConnection;

    public CustomViewAdapter(final Context context,
                             final Cursor cursor,
                             final CustomLayoutGroupDefinition layouts,
                             final Store store,
                             final OnStartDragListener dragStartListener,
                             final boolean enableDrag,
                             final String quantityColumn) {
        super(context, cursor);
        this.mDragStartListener = dragStartListener;
        this.mLayouts = layouts;
        this.qtyColumn = quantityColumn == null ? "QuantityUnit1" : quantityColumn;
        this.mStore = store;
        this.enableDrag = enableDrag;

        mListCommandsListener = new CustomViewCommandListener(context, store, this);
    }

    /**
     * Restores the remembered first visible position only on init; every update is then followed
     * by a one-pixel smooth scroll up and left.
     */
    @Override
    public void updateCursor(final Cursor newCursor, final boolean isInit) {
        super.updateCursor(newCursor, isInit);

        if (isInit) {
            mRecyclerView.scrollToPosition(mFirstVisiblePosition);
        }

        mRecyclerView.smoothScrollBy(-1, -1);
    }


    /**
     * The layout index chosen for a row is the view type, which onCreateViewHolder passes to
     * getLayoutAt; any failure maps to 0, so index 0 is the fallback layout.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            CursorRow data = getDataAtPosition(position);
            return mLayouts.selectLayout(data);
        } catch (Exception ignored) {
            return 0;
        }
    }


    /**
     * When building the view fails, the error is reported and an empty holder is returned instead
     * of throwing.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        try {
            CustomLayoutView view = new CustomLayoutView(mContext,
                                                         mLayouts.getLayoutAt(viewType),
                                                         mLayouts,
                                                         mCacher);
            // Click and long-click go to this adapter, which finds the row through the view's
            // adapter position.
            view.setOnClickListener(this);

            view.setOnLongClickListener(this);

            view.setCommandListener(mListCommandsListener);

            return new CustomViewHolder(view);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
            return CustomViewHolder.empty(mContext);
        }
    }


    /**
     * Example: with 10 rows, the middle report fires on the first bind of a position above 5, that
     * is position 6.
     */
    @Override
    protected void onBindViewHolder(final CustomViewHolder viewHolder, final int position, final Cursor cursor) {
        CursorRow data = getDataAtPosition(position);

        viewHolder.setDragFinishedListener(this);
        viewHolder.update(data);

        if (mScrollListener != null && !reportedReachedMiddle && position > cursor.getCount() / 2) {
            reportedReachedMiddle = true;
            mScrollListener.onAdapterReachedTheMiddle();
        }

        // With drag enabled, each bind replaces the long-click listener set in onCreateViewHolder,
        // so a long press starts a drag and onLongClick's onItemLongPressed is no longer called
        // for that row.
        if (enableDrag) {
            viewHolder.getLayoutView().setOnLongClickListener(v -> {
                mDragStartListener.onStartDrag(viewHolder);
                return false;
            });
        }
    }


    public void setLastFilter(final String filter) {
        mLastFilter = filter;
    }


    /**
     * A view with no adapter position yields an empty row instead of reading the cursor.
     */
    private CursorRow getDataFromView(final View v) {
        int position = mRecyclerView.getChildAdapterPosition(v);

        if (position != RecyclerView.NO_POSITION) {
            return getDataAtPosition(position);
        }

        return new CursorRow();
    }


    /**
     * Moving the shared cursor and reading the row happen under one lock so another caller cannot
     * move the cursor between the two. Modifications are applied before the Store lookup; when the
     * Store holds the row, its writable copy replaces the row entirely and gets this position.
     */
    public CursorRow getDataAtPosition(final int position) {
        CursorRow row;

        synchronized (this) {
            mCursor.moveToPosition(position);
            row = CursorUtils.getRow(mCursor);
        }

        if (mDataModsHandler != null) {
            mDataModsHandler.modify(row, mStore.getKey());
        }

        if (mStore != null && mStore.containsItem(row)) {
            row = mStore.getItemFromData(row)
                        .getData()
                        .getWritableDataCopy();

            row.setPosition(position);
        }

        // SearchedBarcode is added to whichever row is returned, Store copy or cursor row.
        if (mLastFilter != null) {
            String barcode = extractBarcode(mLastFilter);
            if (barcode != null) {
                row.put("SearchedBarcode", barcode);
            }
        }

        return row;
    }


    private String extractBarcode(String filter) {
        Matcher matcher = barcodePattern.matcher(filter);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }


    /**
     * Adds the row as getDataAtPosition sees it, with modifications, Store data and barcode
     * applied.
     */
    public StoreItem putItemInStore(final int position) {
        CursorRow data = getDataAtPosition(position);
        return mStore.addItem(data);
    }


    @Override
    public void onClick(View v) {
        notifySelectionListeners(v);
    }


    void notifySelectionListeners(final View v) {
        if (mSelectionListenerList != null) {
            try {
                CursorRow data = getDataFromView(v);
                for (SelectionListener listener : mSelectionListenerList) {
                    listener.onItemSelected(data, null, null);
                }
            } catch (Exception ex) {
                ErrorReporter.reportError(ex);
            }
        }
    }


    /**
     * Returns true so the long press counts as handled.
     */
    @Override
    public boolean onLongClick(View v) {
        if (mSelectionListenerList != null) {
            try {
                CursorRow data = getDataFromView(v);
                for (SelectionListener listener : mSelectionListenerList) {
                    listener.onItemLongPressed(data, mLastPoint, null, null);
                }
            } catch (Exception ex) {
                ErrorReporter.reportError(ex);
            }
        }

        return true;
    }


    public Cacher getCacher() {
        return mCacher;
    }


    public void setCacher(final Cacher cacher) {
        mCacher = cacher;
    }


    public void addSelectionListener(SelectionListener sl) {
        mSelectionListenerList.add(sl);
    }


    public boolean removeSelectionListener(SelectionListener sl) {
        return mSelectionListenerList.remove(sl);
    }


    public void clearSelectionListeners() {
        mSelectionListenerList.clear();
    }


    /**
     * Only a MemoryCursor can be reordered; returning false tells the drag helper that no move
     * took place.
     */
    @Override
    public boolean onItemMove(final int fromPosition,
                              final int toPosition) {

        if (enableDrag && mCursor instanceof MemoryCursor) {
            ((MemoryCursor) mCursor).moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        return false;
    }


    @Override
    public void onItemDismiss(final int position) {
    }


    public void selectItem(final int position, final boolean selected) {
    }


    /**
     * Redraws every row once a drag ends.
     */
    @Override
    public void onDragFinished() {
        notifyDataSetChanged();
    }


    /**
     * Copies each row of the connection's cursor into the Store. The do/while reads a row before
     * checking, so an empty cursor still reaches getRow once; any exception ends the copy
     * silently.
     */
    public void loadRowsToStore(final DBCursorConnection connection) {
        try {
            Cursor cursor = connection.getCursor();

            cursor.moveToFirst();
            do {
                mStore.addItem(CursorUtils.getRow(cursor));
            } while (cursor.moveToNext());

        } catch (Exception ignored) {
        }
    }


    /**
     * Removes item animations, records touch points through onTouch, and saves the first visible
     * position each time scrolling settles; the cast expects a LinearLayoutManager.
     */
    @Override
    protected void setupRecycler() {
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setOnTouchListener(this);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (layoutManager != null) {
                        mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    }
                }
            }


            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    /**
     * Returns false so the touch continues to normal scrolling and click handling.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        mLastPoint = new PointF(event.getX(), event.getY());
        return false;
    }


    public interface SelectionListener {
        void onItemSelected(CursorRow cursorRow, String textData, String binaryData);

        void onItemLongPressed(CursorRow cursorRow, PointF lastPoint, String textData, String binaryData);

        void onItemDeselected(CursorRow cursorRow, String textData, String binaryData);

        void onNoSelection();
    }


    /**
     * The copy shares cursor, layouts, Store, drag listener and quantity column; cacher, selection
     * and scroll listeners, filter and modifications handler are not carried over.
     */
    public CustomViewAdapter createMultiSelectVersion() {
        return new MultiSelectAdapter(mContext,
                                      mCursor,
                                      mLayouts,
                                      mStore,
                                      mDragStartListener,
                                      enableDrag,
                                      qtyColumn);
    }


    public CustomViewAdapter createDrillDownVersion() {
        return new CustomViewAdapter(mContext,
                                     mCursor,
                                     mLayouts,
                                     mStore,
                                     mDragStartListener,
                                     enableDrag,
                                     qtyColumn);
    }


    public Store getStore() {
        return mStore;
    }


    public void setStore(final Store store) {
        mStore = store;
    }


    public Cursor getCurrentCursor() {
        return mCursor;
    }


    public void setCursorConnection(final DBCursorConnection cursorConnection) {
        mCursorConnection = cursorConnection;
    }


    public void setScrollListener(final AdapterScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }


    public DBCursorConnection getCurrentCursorConnection() {
        return mCursorConnection;
    }


    /**
     * Lets the middle report fire again, once, on the next bind past the middle.
     */
    public void resetReachedMiddle() {
        reportedReachedMiddle = false;
    }


    public interface AdapterScrollListener {
        void onAdapterReachedTheMiddle();
    }


    public int getLastScrollPosition() {
        return mFirstVisiblePosition;
    }


    public void setDataModificationsHandler(final DataModificationsHandler dataModsHandler) {
        mDataModsHandler = dataModsHandler;
    }

    public void setLayouts(final CustomLayoutGroupDefinition layouts) {
        mLayouts = layouts;
    }
}
