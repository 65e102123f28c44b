/*
 * Loads list rows off the UI thread and hands the result back on it. Each loadData call records
 * its query, delay and listener, cancels the earlier call held in mAsyncCaller, and schedules a
 * background createCursor on the CustomListHandler after the delay. A UI callback then delivers
 * the cursor connection or the error. When a limited query is tried, the first batch is capped,
 * and requeryWithoutLimit later reruns the recorded request without the cap.
 */
package gr.dorbeno.sfa.screens.list;

import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.query.QueryParts;

public class ListDataLoader {

    private final CustomListHandler mHandler;

    private AsyncUtils.AsyncCaller mAsyncCaller;
    private QueryParts mCurrentQuery;
    private ListDataLoadListener mCurrentListener;

    private long mCurrentDelay;
    private CustomViewAdapter mAdapter;

    public ListDataLoader(CustomListHandler handler) {
        this.mHandler = handler;
    }

    public interface ListDataLoadListener {
        void onDataLoaded(DBCursorConnection dataSnapShot, boolean limitWasUsed);

        void onDataError(Throwable e);
    }

    public void loadData(final QueryParts query, final ListDataLoadListener listener) {
        loadData(query, 0, listener);
    }

    public void loadData(final QueryParts query, final long delay, final ListDataLoadListener listener) {
        loadData(query, delay, listener, true);
    }

    public void loadData(final QueryParts query, final long delay, final ListDataLoadListener listener, boolean tryLimitQuery) {

        // Kept so requeryWithoutLimit can replay this exact request.
        this.mCurrentQuery = query;
        this.mCurrentDelay = delay;
        this.mCurrentListener = listener;

        // Only the latest request stays scheduled; an earlier one is cancelled before the new one
        // is made.
        if (mAsyncCaller != null) {
            mAsyncCaller.cancel(true);
        }

        // The limited query is used only when limiting is allowed and the user has not scrolled to
        // QUERY_PERFORMANCE_LIMIT or beyond; with no adapter set, limiting applies.
        final QueryParts finalLimitedQuery = tryLimitQuery ? (mAdapter == null || mAdapter.getLastScrollPosition() < QueryParts.QUERY_PERFORMANCE_LIMIT ? query.getLimitedQuery() : null) : null;
        mAsyncCaller = AsyncUtils.delay(new AsyncUtils.AsyncListener() {

            private DBCursorConnection mCursorConnection;
            private Throwable mError;

            @Override
            public void onRunInBackground() {

                try {

                    // With no handler the cursor stays null, and the UI step still calls
                    // onDataLoaded with a null connection.
                    if (mHandler != null) {
                        if (finalLimitedQuery != null) {
                            mCursorConnection = mHandler.createCursor(finalLimitedQuery);
                        } else {
                            mCursorConnection = mHandler.createCursor(query);
                        }
                        if (mCursorConnection != null && mCursorConnection.getCursor() != null) {
                            int count = mCursorConnection.getCursor().getCount();
                            // A count equal to the limit means the cap may have cut rows off, so
                            // the connection is marked; fewer rows means the whole result fit.
                            if (finalLimitedQuery != null && count == QueryParts.QUERY_PERFORMANCE_LIMIT) {
                                mCursorConnection.setLimitApplied();
                            }
                        }
                    }
                } catch (Throwable e) {
                    mError = e;
                }
            }

            @Override
            public void onRunInUI() {

                if (listener != null) {
                    boolean isFullQuery = !tryLimitQuery;
                    if (mError != null) {
                        listener.onDataError(mError);
                    } else {
                        listener.onDataLoaded(mCursorConnection, isFullQuery);
                    }
                } else if (mError != null) {
                    ErrorReporter.reportError(mError);
                }
            }

        }, delay);

    }

    public void requeryWithoutLimit() {

        loadData(mCurrentQuery, mCurrentDelay, mCurrentListener, false);
    }

    public void setAdapter(CustomViewAdapter adapter) {
        this.mAdapter = adapter;
    }
}
