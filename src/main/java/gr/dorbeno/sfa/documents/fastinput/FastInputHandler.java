package gr.dorbeno.sfa.documents.fastinput;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.keyboard.FastInputDetails;
import gr.dorbeno.sfa.ui.keyboard.KeyboardTarget;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.ui.tree.FlatTreeAdapter;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.ui.tree.customview_impl.TreeItemSelectionListener;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

/**
 * Handler settings, initial values and navigation in the data list,
 * based on a value on the keyboard. It listens to changes to the keyboard target and keyboard arrows.
 */
public class FastInputHandler implements CustomViewHolder.KeyboardTargetFoundListener,
        OverlayKeyboard.KeyboardActionsListener, FlatTreeAdapter.TreeToggleListener,
        TreeItemSelectionListener {

    private final Context mContext;
    private DocumentListAdapter mAdapter;
    private OverlayKeyboard mKeyboard;

    private CustomViewDefinition curViewDef = null;
    private CursorRow currentData;
    private KeyboardTarget mLastKeyboardTarget;
    /** The currently selected row in the data hierarchy. */
    private int currentRowIndex;
    /** The previously selected row in the data hierarchy. */
    private int previousRowIndex;
    /** The first data row of the list. */
    private int mFirstRowIndex;
    /** The id of the fast input element currently being edited. */
    private String currentElement;

    public FastInputHandler(Context context) {
        this.mContext = context;
        currentRowIndex = 0;
        previousRowIndex = 0;
        currentElement = null;
    }

    /**
     * Create initial settings for fast input
     *
     * @param adapter The adapter which provides settings
     */
    public void setup(DocumentListAdapter adapter) {
        setup(adapter, null);
    }

    /**
     * Create initial settings for fast input
     *
     * @param adapter The adapter which provides settings
     * @param state   Optional state to restore the selection from
     */
    public void setup(DocumentListAdapter adapter, FastInputState state) {
        try {
            mAdapter = adapter;
            mAdapter.setKeyboardTargetChangedListener(this);
            mAdapter.setTreeToggleListener(this);
            mAdapter.addOnItemSelectionListener(this);

            // With no saved state, fast input starts on the first data row and its first fast
            // input column; -1 means the list has no data rows.
            if (state == null) {
                //getting next row index from the start of data
                currentRowIndex = mFirstRowIndex = mAdapter.getNextDataRowIndex(-1);
                final CustomViewDefinition firstInput = adapter.getFirstFastInputElement();
                if (firstInput != null && currentRowIndex != -1) {
                    currentElement = firstInput.id;
                    setCurrentData(currentRowIndex);
                }
            } else {
                mFirstRowIndex = state.firstRowIndex;
                currentRowIndex = state.currentRowIndex;
                // A restored index of -1 means there was no data row, so no column or data is
                // restored.
                if (currentRowIndex != -1) {
                    currentElement = state.currentElement;
                    setCurrentData(currentRowIndex);
                }
            }
            refreshAdapter();
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    /**
     * Executes the requested action (arrow pressed).
     */
    private void executeArrowAction(OverlayKeyboard.ARROW action) {
        executeArrowAction(action, false);
    }

    /**
     * Executes the requested action (arrow pressed). When startTop is set and there is no next
     * data row, the previous data row is selected instead.
     */
    private void executeArrowAction(OverlayKeyboard.ARROW action, boolean startTop) {
        if (mAdapter == null) {
            return;
        }

        if (action == OverlayKeyboard.ARROW.DOWN) {
            previousRowIndex = currentRowIndex;
            currentRowIndex = mAdapter.getNextDataRowIndex(previousRowIndex);
            //no next data row
            if (currentRowIndex == -1) {
                //maybe we can end up on a category, if the previous was last data row
                //so we check if we can find previous
                if (startTop) {
                    currentRowIndex = mAdapter.getPreviousDataRowIndex(previousRowIndex);
                    if (currentRowIndex != -1) {
                        setCurrentData(currentRowIndex);
                    } else {
                        // With no data row in either direction the keyboard loses its target, so
                        // input goes nowhere until a row is selected again.
                        mKeyboard.setTarget(null);
                    }
                } else {
                    // Without startTop the selection stays on the last data row instead of moving
                    // off the list.
                    currentRowIndex = previousRowIndex;
                }
            } else {
                int lastRowIndex = mAdapter.getItemCount();
                // Keeps the selection within the adapter, so the highest index it can reach is
                // getItemCount() - 1.
                if (currentRowIndex >= lastRowIndex) {
                    currentRowIndex = lastRowIndex - 1;
                }
                setCurrentData(currentRowIndex);
            }
        } else if (action == OverlayKeyboard.ARROW.UP) {
            previousRowIndex = currentRowIndex;
            currentRowIndex = mAdapter.getPreviousDataRowIndex(previousRowIndex);
            // A negative index means there is no previous data row, so the selection stays where
            // it was.
            if (currentRowIndex >= 0) {
                if (currentRowIndex < 0) {
                    currentRowIndex = 0;
                }
                setCurrentData(currentRowIndex);
            } else {
                currentRowIndex = previousRowIndex;
            }

        } else if (action == OverlayKeyboard.ARROW.RIGHT) {
            // get the next editable column
            CustomViewDefinition next = mAdapter.getNextFastInputElement(currentElement);

            if (next != null) {
                currentElement = next.id;
                curViewDef = next;
            } else {
                //row changed move to first column
                CustomViewDefinition first = mAdapter.getFirstFastInputElement();
                curViewDef = first;
                if (first != null) {
                    currentElement = first.id;
                }

                // Past the last column, the column wraps to the first one and the selection moves
                // one data row down; startTop is passed on so the same fallback applies.
                executeArrowAction(OverlayKeyboard.ARROW.DOWN, startTop);
            }
        } else if (action == OverlayKeyboard.ARROW.LEFT) {
            // get the previous editable column
            CustomViewDefinition previous = mAdapter.getPreviousFastInputElement(currentElement);
            // The result is stored even when null, so a null here leaves the last column's
            // definition to be set below.
            curViewDef = previous;
            if (previous != null) {
                currentElement = previous.id;
            } else {
                //row changed move to last column
                CustomViewDefinition last = mAdapter.getLastFastInputElement();
                curViewDef = last;
                if (last != null) {
                    currentElement = last.id;
                }

                // Before the first column, the column wraps to the last one and the selection
                // moves one data row up.
                executeArrowAction(OverlayKeyboard.ARROW.UP, startTop);
            }

        }


        /**
         *
         * Check if current column has decimals in order to decide if to make
         * available the comma button.
         * */

        if (curViewDef != null) {
            // A column definition with zero decimals turns off the comma key; any other value
            // turns it on.
            processColumnDecimals(curViewDef.decimals != 0);
        }
        refreshAdapter();
    }


    private void processColumnDecimals(boolean activate) {
        mKeyboard.activatedCommaButton(activate);
    }

    /**
     * Sets adapter's current setting row to the given row index.
     */
    private void setCurrentData(int rowIndex) {
        // The data is looked up before anything is selected, so an index that has no data leaves
        // the selection and initial values unchanged.
        currentData = mAdapter.getDataAtPosition(rowIndex);

        if (currentData != null) {
            // Applying initial values
            new TargetInitialValueHandler(mContext, mAdapter).changeData(currentData);

            //selecting it
            mAdapter.selectRow(currentData, rowIndex);
        }

    }

    /**
     * Passes the fast input details to the adapter, refreshes the previous and the current row
     * and scrolls so that the current row is shown.
     */
    private void refreshAdapter() {
        // Needs mKeyboard to be set first: setup() calls this, and the call fails if setKeyboard()
        // has not run yet. With a hidden keyboard nothing is refreshed.
        if (mAdapter != null && mKeyboard.getVisibility() == View.VISIBLE) {
            mAdapter.setFastInputDetails(this.getFastInputDetails());

            // The previous row is redrawn so that it loses its fast input highlight.
            if (previousRowIndex != currentRowIndex) {
                mAdapter.notifyItemChanged(previousRowIndex);
            }
            mAdapter.notifyItemChanged(currentRowIndex);


            //on the first data row, scroll to the top of the list
            if (mFirstRowIndex == currentRowIndex) {
                mAdapter.scrollToPosition(0);
            } else { //otherwise scroll to the current row
                mAdapter.scrollToPosition(currentRowIndex);
            }
        }
    }

    private FastInputDetails getFastInputDetails() {
        FastInputDetails details = new FastInputDetails();
        details.row = currentRowIndex;
        details.element = currentElement;
        return details;
    }


    @Override
    public void onKeyboardTargetFound(KeyboardTarget lastKeyboardTarget) {
        // The target is kept so that setKeyboard() can hand it over if the keyboard is attached
        // later.
        mLastKeyboardTarget = lastKeyboardTarget;
        //we keep the target if we have created it before keyboard
        if (mKeyboard != null) {
            mKeyboard.setTarget(lastKeyboardTarget);
        }
    }

    /**
     * Set the keyboard to base on.
     *
     * @param keyboard The keyboard view.
     */
    public void setKeyboard(OverlayKeyboard keyboard) {
        mKeyboard = keyboard;
        mKeyboard.setActionsListener(this);
        // Hands over any target that was found before the keyboard existed.
        mKeyboard.setTarget(mLastKeyboardTarget);
    }

    public void setKeyboardVisibility(int visibility) {
        if (mKeyboard != null) {
            mKeyboard.setVisibility(visibility);
            if (mAdapter != null) {
                // Hiding the keyboard clears the fast input details and redraws every row, so no
                // cell stays highlighted.
                if (visibility != View.VISIBLE) {
                    mAdapter.setFastInputDetails(null);
                    mAdapter.notifyDataSetChanged();
                } else {
                    refreshAdapter();
                }
            }
        }
    }

    public int getKeyboardVisibility() {
        if (mKeyboard != null) {

            return mKeyboard.getVisibility();
        } else {
            // With no keyboard, the keyboard is reported as GONE.
            return View.GONE;
        }
    }

    @Override
    public void onKeyboardArrow(OverlayKeyboard.ARROW action) {
        executeArrowAction(action);
    }

    @Override
    public void onTreeToggled() {
        try {
            // After a tree expands or collapses, positions shift, so the current row is looked up
            // again by its data.
            int index = mAdapter.getIndexOfData_expensive(currentData);

            // When the row is not found (index -1), the selection moves down, or up if
            // there is nothing below.
            if (index >= 0) {
                currentRowIndex = index;
                refreshAdapter();
            } else {
                executeArrowAction(OverlayKeyboard.ARROW.DOWN, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNoSelection() {

    }

    @Override
    public void onItemSelected(CursorRow selectedData, String columnId, String treeId) {
        // The selected row becomes the current row and gets its initial values applied.
        currentRowIndex = mAdapter.getIndexOfData_expensive(selectedData);
        setCurrentData(currentRowIndex);
        refreshAdapter();
    }

    @Override
    public void onItemLongPressed(CursorRow longPressedData, PointF rawPoint, String columnId, String treeId) {

    }

    /**
     * Return state so it can be restored later on
     */
    public FastInputState getState() {

        FastInputState state = new FastInputState();
        state.fastInputDetails = this.getFastInputDetails();
        state.firstRowIndex = mFirstRowIndex;
        state.currentRowIndex = currentRowIndex;
        state.currentElement = currentElement;

        return state;

    }
}
